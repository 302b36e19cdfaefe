// Stand-in for the AATKit ad SDK's debug list item type (see com/intentsoftware/addapptr/AATKit.kt).
package com.intentsoftware.addapptr.internal.module.debugscreen.test.recyclerview.models

import com.intentsoftware.addapptr.internal.module.debugscreen.test.recyclerview.TypeOfItems

interface ItemModel {
    val layoutId: Int
    val viewType: TypeOfItems
}
