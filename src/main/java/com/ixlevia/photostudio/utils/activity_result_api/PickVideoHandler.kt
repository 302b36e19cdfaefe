package com.ixlevia.photostudio.utils.activity_result_api

import android.net.Uri
import androidx.activity.ComponentActivity

class PickVideoHandler(
    activity: ComponentActivity,
    requestId: Int,
    isMultiSelect: Boolean = false,
    openAsDocument: Boolean = false,
    callback: (List<Uri>) -> Unit
) : PickMediaHandler(activity, requestId, isMultiSelect, openAsDocument, callback) {
    /**
     * Returned by getMimeType and kept equal to the default type.
     */
    private val mimeType = "video/*"

    override fun getRequestKey(): String =
        "PickVideoHandler"

    override fun getDefaultMimeType() = "video/*"

    override fun getMimeType() = mimeType

    override fun getMimeTypes(): Array<String> =
        PickMediaHandler.videoMimeTypes
}
