/*
 * Callback that redoes a layer replacement: it force-refreshes the current page first, then has
 * the controller finish the redo with both history items and the layer.
 */
package com.ixlevia.posters.ui.view

import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.ui.layer.StyleLayer

internal class RedoReplaceAction(private val controller: StyleController, private val item: BaseStyleHistoryItem, private val otherItem: BaseStyleHistoryItem, private val layer: StyleLayer<*, *>) : () -> Unit {
    override fun invoke() {
        redoReplace()
    }

    private fun redoReplace() {
        controller.refreshPage(controller.getCurrentPageIndex(), forceUpdate = true)
        controller.finishLayerRedo(item, otherItem, layer)
    }
}
