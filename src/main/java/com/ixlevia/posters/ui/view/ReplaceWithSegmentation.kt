/*
 * Swaps a photo layer's content for a segmentation result, recording history and clearing filter
 * and fine-tune adjustments.
 */
package com.ixlevia.posters.ui.view

import android.net.Uri
import com.ixlevia.posters.ui.layer.PhotoLayer

internal suspend fun StyleController.replaceWithSegmentation(layer: PhotoLayer, uri: Uri) = with(styleLayout) {
    replaceLayerContent(layer, uri, null, addToHistory = true, simpleStyleId = 0, textureId = -1, clearFilterAndFineTuneAdjustments = true, segmentationApplied = true)
}
