package com.ixlevia.photostudio.utils.activity_result_api

import android.net.Uri
import androidx.activity.ComponentActivity

class PickImageAndVideoHandler(
    activity: ComponentActivity,
    requestId: Int,
    isMultiSelect: Boolean = false,
    openAsDocument: Boolean = false,
    callback: (List<Uri>) -> Unit
) : PickMediaHandler(activity, requestId, isMultiSelect, openAsDocument, callback) {
    override fun getRequestKey(): String =
        "PickImageAndVideoHandler"

    override fun getDefaultMimeType(): String =
        "*/*"

    override fun getMimeTypes(): Array<String> =
        PickMediaHandler.mediaMimeTypes
}
