/*
 * Refreshes the editor after an undo or redo history event, based on the kind of layer affected.
 * Text and watermark layers reopen their own editing state. GIF layers redraw or refresh the
 * selection. Photo, fill and background layers update the gallery selection from the history
 * item's file URI. Every path then confirms any pending job and invalidates the options menu and
 * the layout.
 */
package com.ixlevia.posters.ui.view

import android.net.Uri
import com.ixlevia.photostudio.utils.ContentUriUtils
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.posters.R
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.GifHistoryItem
import com.ixlevia.posters.ui.fragment.GalleryFragment
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.StyleGifLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.layer.WatermarkLayer
import com.ixlevia.posters.ui.layer.PhotoLayer

fun updateAfterHistoryEvent(
    layer: StyleLayer<*, *>,
    controller: StyleController,
    historyItem: BaseStyleHistoryItem,
    first: BaseStyleHistoryItem
) {
    when {
        layer is StyleTextLayer -> {
            controller.prepareTextEditing()
        }
        layer is WatermarkLayer -> {
            controller.updateWatermarkOptions(layer)
        }
        (layer !is PhotoLayer || layer.isEmpty) && layer !is FillLayer && layer !is BackgroundLayer -> {
            // This branch covers empty photo layers and every layer that is not a photo, fill or
            // background layer, but only GIF layers do anything here.
            if (layer is StyleGifLayer) {
                // Both `first` and its previous item must be GifHistoryItem, or these casts throw.
                val headGifHistoryItem = first as GifHistoryItem
                val gifHistoryItem = first.previousItem as GifHistoryItem
                if (controller.hasStyleLayout() && controller.styleLayout.selected is StyleGifLayer) {
                    // A changed cookie path means the GIF source changed, so a full refresh is
                    // needed; the same path only needs a redraw.
                    if (headGifHistoryItem.cookie.path != gifHistoryItem.cookie.path) {
                        controller.refreshSelected(false)
                    }
                    else {
                        controller.redrawSelectedLayer()
                    }
                }
            }
        }
        else -> {
            // This branch covers non-empty photo layers, fill layers and background layers;
            // background layers skip both calls.
            if (layer is FillLayer) {
                controller.redrawSelectedLayer()
            } else if (layer is PhotoLayer) {
                controller.updateSelectedLayerOptions()
            }

            (controller.activity.supportFragmentManager.findFragmentById(R.id.gallery) as? GalleryFragment)?.let {
                // The history item must hold a StyleFile. An empty URI yields an empty path rather
                // than a resolve attempt.
                val uri = (historyItem.styleItem as StyleFile).uri
                val path = if (uri.isNotEmpty()) ContentUriUtils.resolveFilePath(controller.activity, Uri.parse(uri), false) else ""
                it.updateSelection(PhotoPath.create(path, uri))
            }
        }
    }
    // These run after every branch.
    controller.pendingJob2?.onConfirm()
    controller.activity.invalidateOptionsMenu()
    controller.styleLayout.invalidate()
}
