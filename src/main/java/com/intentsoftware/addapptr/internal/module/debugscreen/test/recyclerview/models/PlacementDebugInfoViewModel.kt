/*
 * Wraps a text line and a PlacementHistoryInfo as a list item that the debug screen shows with the
 * placement creative history layout and its matching item type.
 */
package com.intentsoftware.addapptr.internal.module.debugscreen.test.recyclerview.models

import com.ixlevia.posters.R
import com.intentsoftware.addapptr.internal.module.PlacementHistoryInfo
import com.intentsoftware.addapptr.internal.module.debugscreen.test.recyclerview.TypeOfItems

class PlacementDebugInfoViewModel(val text: String, val placementHistoryInfo: PlacementHistoryInfo) : ItemModel {
    override val layoutId: Int = R.layout.aatkit_item_placement_creative_history
    override val viewType: TypeOfItems = TypeOfItems.TYPE_PLACEMENT_DEBUG_INFO
}
