// Stand-in for the AATKit ad SDK's debug list item type (see com/taltator/addapptr/AATKit.kt).
package com.taltator.addapptr.internal.module.debugscreen.test.recyclerview.models

import com.taltator.addapptr.internal.module.debugscreen.test.recyclerview.TypeOfItems

interface ItemModel {
    val layoutId: Int
    val viewType: TypeOfItems
}
