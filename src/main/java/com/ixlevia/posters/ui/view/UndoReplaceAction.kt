/*
 * Callback that undoes a layer replacement. After force-refreshing the current page, it passes the
 * step before item to finishLayerRedo, or item itself when that step is not a
 * BaseStyleHistoryItem.
 */
package com.ixlevia.posters.ui.view

import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.ui.layer.StyleLayer

internal class UndoReplaceAction(private val controller: StyleController, private val item: BaseStyleHistoryItem, private val otherItem: BaseStyleHistoryItem, private val layer: StyleLayer<*, *>) : () -> Unit {
    override fun invoke() {
        undoReplace()
    }

    private fun undoReplace() {
        controller.refreshPage(controller.getCurrentPageIndex(), forceUpdate = true)
        val mainItem = (item.getPrevious() as? BaseStyleHistoryItem) ?: item
        controller.finishLayerRedo(mainItem, otherItem, layer)
    }
}
