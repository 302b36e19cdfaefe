/*
 * Code 101 adds a new photo layer on the current page, and any other code replaces the selected
 * layer's fill.
 */
package com.ixlevia.posters.ui.view

import android.net.Uri
import com.ixlevia.posters.ui.layer.PhotoLayer

internal suspend fun StyleController.replaceOrAddPictureOnUriAvailable(requestCode: Int, uri: Uri, isFromOpened: Boolean) {
    if (requestCode == 101) {
        styleLayout.addPhotoLayer(uri, viewPager.currentItem, isFromOpened)
        return
    }

    // Codes 100 and 102 never update the size and do clear adjustments, while other codes update
    // the size only when the style has no saveParams.
    val updateCookie = requestCode != 100 && requestCode != 102 && getStyle().saveParams == null
    val replaceOnce = requestCode == 100 || requestCode == 102

    styleLayout.replaceSelectedLayerFill(uri, null, 0, updateSize = updateCookie, addToHistory = isFromOpened, textureId = -1, clearFilterAndFineTuneAdjustments = replaceOnce, segmentationApplied = false)
    styleLayout.selected?.let {
        // A photo layer that is still empty gets a second fill, and this one is not added to
        // history.
        if (it is PhotoLayer && it.isEmpty) styleLayout.replaceLayerFill(it, uri, null, 0, updateCookie, false, false, -1, false)
    }
}
