package com.ixlevia.photostudio.utils.activity_result_api

import android.net.Uri
import androidx.fragment.app.Fragment

class PickFontHandler(
    fragment: Fragment,
    requestId: Int,
    isMultiSelect: Boolean,
    openAsDocument: Boolean,
    callback: (List<Uri>) -> Unit
) : PickMediaHandler(fragment, requestId, isMultiSelect, openAsDocument, callback) {

    /**
     * Kept equal to getDefaultMimeType so both overrides give the same answer.
     */
    private val mimeType = "*/*"

    override fun getRequestKey(): String = "PickFontHandler"

    override fun getDefaultMimeType() = "*/*"

    override fun getMimeType() = mimeType

    override fun getMimeTypes(): Array<String> =
        PickMediaHandler.fontMimeTypes
}
