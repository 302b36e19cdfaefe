/*
 * Wraps a text line and its PlacementDebugInfo as a list item that the debug screen shows with the
 * named placement layout and its own item type.
 */
package com.intentsoftware.addapptr.internal.module.debugscreen.test.recyclerview.models

import com.ixlevia.posters.R
import com.intentsoftware.addapptr.internal.module.debugscreen.PlacementDebugInfo
import com.intentsoftware.addapptr.internal.module.debugscreen.test.recyclerview.TypeOfItems

class TextViewModel(val text: String, val placement: PlacementDebugInfo) : ItemModel {
    override val layoutId: Int = R.layout.aatkit_item_placement_with_name
    override val viewType: TypeOfItems = TypeOfItems.TYPE_PLACEMENT_WITH_NAME
}
