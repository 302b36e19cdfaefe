/*
 * Deferred action that compares one layer's mode flag with clearMode and redraws the layout when
 * they differ. It branches on the layer's concrete type, returns early when the flag already
 * matches, and does nothing for any other layer type.
 */
package com.ixlevia.posters.ui.view

import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.PhotoLayer

internal class UpdateClearModeAction(private val layer: StyleLayer<*, *>,
                                     private val clearMode: Boolean,
                                     private val layout: StylePageLayout) : () -> Unit {
    override fun invoke() = updateClearMode()

    private fun updateClearMode() {
        if (layer is PhotoLayer) {
            val isMaskMode = layer.previewing
            // Returning here when previewing already equals clearMode skips a redundant
            // invalidate.
            if (isMaskMode == clearMode) {
                return
            }
            layer.previewing = clearMode
            layout.invalidate()
        }
        else if (layer is FillLayer) {
            val isMaskMode = layer.isVideo
            if (isMaskMode == clearMode) {
                return
            }
            layout.invalidate()
        }
        else if (layer is BackgroundLayer) {
            val isMaskMode = layer.isVideoEnabled
            if (isMaskMode == clearMode) {
                return
            }
            // The flag is assigned before invalidate, so the redraw that invalidate triggers sees
            // the new value.
            layer.isVideoEnabled = clearMode
            layout.invalidate()
        }
    }
}
