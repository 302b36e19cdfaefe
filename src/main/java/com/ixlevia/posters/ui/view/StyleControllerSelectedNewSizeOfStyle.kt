/*
 * Optionally records a "CHANGE_STYLE" history item holding the source pages and new save params,
 * then rebuilds the pages and refreshes the controller's state.
 */
package com.ixlevia.posters.ui.view

import com.ixlevia.posters.data.style.SaveParams
import com.ixlevia.posters.data.style.StylePage
import com.ixlevia.posters.history.StylePagesHistoryItem

private fun StyleController.selectedNewSizeOfStyle(
    withHistory: Boolean,
    srcStylePages: List<StylePage>,
    newParams: SaveParams
) {
    if (withHistory) {
        addHistoryItem(
            StylePagesHistoryItem("CHANGE_STYLE", srcStylePages, newParams)
        )
    }
    refreshPages()
    updateAfterStyleChange(0)
}
