/*
 * After an undo or redo, brings the controller's controls back in line with the affected layer,
 * choosing by layer type. Text and watermark layers refresh their own controls; GIF and text-list
 * layers adjust their selection or state; photo, fill and background layers update their layer
 * and, for file-backed items, the photo models. Every path then confirms any pending job, rebuilds
 * the options menu and redraws the page.
 */
package com.ixlevia.posters.ui.view

import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.GifHistoryItem
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.BasePhotoLayer
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.StyleGifLayer
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.layer.TextListLayer
import com.ixlevia.posters.ui.layer.WatermarkLayer

private fun StyleController.updateAfterHistoryEvent(
    style: StyleLayer<*, *>,
    item: BaseStyleHistoryItem,
    previousItem: BaseStyleHistoryItem
) {
    // Branch order matters: text and watermark layers are matched before the broader condition
    // below.
    when {
        style is StyleTextLayer -> {
            hideTextControls()
            updateTextFields(style.component.textCookie(), style.component.layerCookie())
        }

        style is WatermarkLayer -> {
            updateWatermark(style)
        }

        (style !is PhotoLayer || style.isEmpty()) && style !is FillLayer && style !is BackgroundLayer -> {
            if (style is StyleGifLayer) {
                // Both casts throw ClassCastException if a GIF layer's history item, or its
                // previous item, is not a GifHistoryItem.
                previousItem as GifHistoryItem
                val historyGifItem = previousItem.previousItem as GifHistoryItem
                if (isEditMode() && pageLayout().selected is StyleGifLayer) {
                    // When both history items carry the same cookie id, the selected GIF is
                    // refreshed; otherwise its selection is cleared.
                    if (previousItem.cookie.id == historyGifItem.cookie.id) {
                        refreshGifLayer()
                    } else {
                        clearGifLayerSelection()
                    }
                }
            } else if (style is TextListLayer) {
                hideGifControls()
                updateTextListState(style.controllerView.isUnset)
            }
        }

        else -> {
            // Photo, fill and background layers share the photo base class
            when (val layer = style as BasePhotoLayer) {
                is FillLayer -> updateFillLayer(layer)
                is PhotoLayer -> updatePhotoLayer(item)
            }

            // For background layers the inner when matches nothing, so only this file update runs.
            val styleItem = item.styleItem
            if (styleItem is StyleFile) {
                photoModel?.run {
                    isVideo = this@updateAfterHistoryEvent.isVideoStyle(style)
                    selectPath(uri = styleItem.uri, isForced = true)
                }

                layerPhotoModel?.run {
                    isVideoLayer = styleItem.isVideo
                    val photoPath = PhotoPath.create(
                        if (styleItem.name.isEmpty()) "" else styleItem.path + styleItem.name,
                        styleItem.uri
                    )
                    updatePhotoPath(photoPath)
                    isSegmentationButtonEnabled = isUsableStyleFile(styleItem)
                }
            }
        }
    }

    pendingJob2?.onConfirm()
    activity.invalidateOptionsMenu()
    pageLayout().invalidate()
}
