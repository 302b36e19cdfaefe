/*
 * Suspending step for a laid-out style page. It moves back to the first page when index is above
 * 0, pauses 150 ms, then hides progress and the preview, clears the selection and shows the
 * footer.
 */
package com.ixlevia.posters.ui.view

import android.view.View
import com.ixlevia.posters.ui.layer.LayerWatermark
import kotlinx.coroutines.delay

internal class StylePageLaidOutAction(private val index: Int, private val controller: StyleController) {
    suspend fun run() {
        if (index > 0) {
            controller.onPageChanged(0)
        }
        delay(150)
        controller.progressController?.hideProgress()
        controller.clearSelection()
        controller.updateState()
        controller.previewLayout.setVisibility(View.GONE)
        controller.updateFooterVisibility(true)
        if (controller.hasStyleLayout()) {
            val selected = controller.styleLayout.selected
            controller.styleLayout.updateNavigationState(selected)
            // A selected watermark goes to the selection handler; otherwise the bottom bar
            // refreshes only when getEditText returns null.
            if (selected is LayerWatermark) {
                controller.handleLayerSelected(selected)
            } else if (controller.getEditText() == null) {
                controller.bottomBar?.refresh()
            }
        }
    }
}
