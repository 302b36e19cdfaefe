/*
 * Waits half a second, builds a layer from the history item on a background dispatcher, then
 * selects that layer or redraws the layout, and finally confirms pendingJob2 if one is set.
 */
package com.ixlevia.posters.ui.view

import com.ixlevia.posters.history.BaseStyleHistoryItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun addPhotoLayerWithProgress(
    item: BaseStyleHistoryItem,
    controller: StyleController
) {
    delay(500L)
    val layer = withContext(Dispatchers.Default) {
        addPhotoLayerWithProgressLayer(controller, item)
    }


    if (item.isSelected && layer != null && !layer.isDrawn) {
        controller.styleLayout.setSelected(layer)
    } else {
        controller.styleLayout.invalidate()
    }

    controller.pendingJob2?.onConfirm()
}
