package com.ixlevia.posters.ui.view

import android.net.Uri

internal suspend fun StyleController.replaceOrAddPictureOnUriAvailable(requestCode: Int, uri: Uri, isFromOpened: Boolean) {
    // Request code 101 adds a logo and skips replacement.
    if (requestCode == 101) {
        styleLayout2.addLogo(uri, addToHistory = isFromOpened)
        return
    }

    // Codes 100 and 102 replace once without a cookie update; other codes update it only when
    // there is no preset size.
    val updateCookie = requestCode != 100 && requestCode != 102 && style.presetSize == null
    val replaceOnce = requestCode == 100 || requestCode == 102

    styleLayout2.replaceWithMedia(uri, updateCookie = updateCookie, replaceOnce = replaceOnce, addToHistory = isFromOpened)
    styleLayout2.selected?.let {
        // An empty selected layer is filled from the same uri.
        if (it.isEmpty) fillEmptyLayer(it, uri, updateCookie)
    }
}
