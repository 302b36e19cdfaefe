package com.ixlevia.photostudio.utils.activity_result_api

import android.net.Uri
import androidx.fragment.app.Fragment

/**
 * Bound to a fragment only, and always passes false for openAsDocument.
 */
class PickAudioHandler(
    fragment: Fragment,
    requestId: Int,
    isMultiSelect: Boolean = false,
    callback: (List<Uri>) -> Unit
) : PickMediaHandler(fragment, requestId, isMultiSelect, false, callback) {
    override fun getRequestKey(): String =
        "PickAudioHandler"

    /**
     * The broad type is requested; getAudioMimeTypes lists the accepted audio types.
     */
    override fun getDefaultMimeType(): String =
        "audio/*"

    override fun getMimeTypes(): Array<String> =
        PickMediaHandler.emptyMimeTypes
}
