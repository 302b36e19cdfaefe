/*
 * Fills the selected layer from a media Uri, then applies any cookie to it and refreshes the style
 * page.
 */
package com.ixlevia.posters.ui.view

import android.net.Uri
import com.ixlevia.posters.data.style.StyleBase

internal suspend fun StyleController.replaceLayerWithMedia(
    uri: Uri,
    subtype: String?,
    mediaSubtypeId: Int,
    test: Boolean,
    isCutOut: Boolean,
    replaceMode: Int,
    cookie: StyleBase?
) = with(styleLayout) {
    // The seventh argument is true only when no cookie will be applied afterwards.
    replaceSelectedLayerFill(uri, subtype, mediaSubtypeId, test, isCutOut, replaceMode, cookie == null, false)
    if (cookie != null) selected?.applyCookie(cookie)
    updateStylePageIfNeeded(selected)
}
