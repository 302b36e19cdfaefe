package com.ixlevia.posters.ui.view

import android.net.Uri
import com.ixlevia.posters.data.style.Cookies

internal suspend fun StyleController.replaceLayerWithMedia(
    uri: Uri,
    subtype: String?,
    mediaSubtypeId: Int,
    test: Boolean,
    isCutOut: Boolean,
    replaceMode: Int,
    cookie: Cookies?
) = with(styleLayout2) {
    // The last flag is true only when no cookie is given; a given cookie is applied to the
    // selection afterwards.
    replaceWithMedia(uri, subtype, mediaSubtypeId, test, isCutOut, replaceMode, cookie == null)
    if (cookie != null) selected?.applyCookie(cookie)
    onMediaReplaced(selected, cookie == null)
}
