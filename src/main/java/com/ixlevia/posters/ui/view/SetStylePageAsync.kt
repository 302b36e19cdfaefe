/*
 * Sets a style page immediately and runs an optional completion callback on a later UI-thread
 * pass.
 */
package com.ixlevia.posters.ui.view

import android.net.Uri
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.data.style.StylePage

fun StylePageLayout.setStylePageAsync(pageIndex: Int, page: StylePage, uri: Uri, resetLayers: Boolean, files: List<StyleFile>, selectedPosition: Int, notifyChanged: Boolean, onComplete: (() -> Unit)?): Boolean {
    this.setStylePage(pageIndex, page, uri, resetLayers, files, selectedPosition, notifyChanged)
    // onComplete runs only after queued layout and drawing work; the result is whether post
    // managed to queue it.
    return this.post(Runnable { if (onComplete != null) onComplete() })
}
