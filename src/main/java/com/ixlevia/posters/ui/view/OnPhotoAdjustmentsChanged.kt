/*
 * Runs a photo layer's saved filter and fine-tune values through FiltersAndFineTune.apply, and
 * writes each result's pixels into the layer whose style uuid matches, then asks for a redraw.
 */
package com.ixlevia.posters.ui.view

import android.graphics.Bitmap
import com.ixlevia.lib.algorithm.FiltersAndFineTune
import com.ixlevia.posters.data.cookie.PhotoAdjustments
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.ui.layer.PhotoLayer

internal suspend fun StyleController.onPhotoAdjustmentsChanged(bitmap: Bitmap, cookie: PhotoAdjustments, isPortrait: Boolean, l: PhotoLayer) {
    // The layer's style must be a StyleFile, and its uuid lets the callback find the layer again.
    val uuid = (l.style as StyleFile).uuid
    FiltersAndFineTune.apply(bitmap, cookie.filterId, cookie.filterLevelProgress, cookie.filterOpacityProgress, isPortrait, isPortrait, cookie.brightnessProgress, cookie.contrastProgress, cookie.saturationProgress, cookie.temperatureProgress, cookie.highlightsProgress, cookie.midtonesProgress, cookie.shadowsProgress, uuid) { layerUuid, arr, _, _ ->
        val layer = styleLayout.layers.firstOrNull { it.style.uuid == layerUuid }
        if (layer is PhotoLayer) {
            layer.setPixels(arr)
            styleLayout.postInvalidate()
        }
    }
}
