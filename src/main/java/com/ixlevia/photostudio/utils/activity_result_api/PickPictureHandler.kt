package com.ixlevia.photostudio.utils.activity_result_api

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment

class PickPictureHandler : PickMediaHandler {
    private val mimeType = "image/*"

    constructor(
        activity: ComponentActivity,
        requestId: Int,
        isMultiSelect: Boolean = false,
        openAsDocument: Boolean = false,
        callback: (List<Uri>) -> Unit
    ) : super(activity, requestId, isMultiSelect, openAsDocument, callback)

    /**
     * For callers that hold a Fragment; the same defaults apply.
     */
    constructor(
        fragment: Fragment,
        requestId: Int,
        isMultiSelect: Boolean = false,
        openAsDocument: Boolean = false,
        callback: (List<Uri>) -> Unit
    ) : super(fragment, requestId, isMultiSelect, openAsDocument, callback)

    override fun getRequestKey(): String =
        "PickPictureHandler"

    override fun getDefaultMimeType() = "image/*"

    override fun getMimeType() = mimeType

    override fun getMimeTypes(): Array<String> =
        PickMediaHandler.imageMimeTypes
}
