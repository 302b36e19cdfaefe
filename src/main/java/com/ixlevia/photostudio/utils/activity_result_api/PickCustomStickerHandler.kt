/*
 * Sets up PickMediaHandler for custom stickers from an activity: any type by default, with the
 * narrower list taken from svgMimeTypes.
 */
package com.ixlevia.photostudio.utils.activity_result_api

import android.net.Uri
import androidx.activity.ComponentActivity

class PickCustomStickerHandler(
    activity: ComponentActivity,
    requestId: Int,
    isMultiSelect: Boolean,
    openAsDocument: Boolean,
    callback: (List<Uri>) -> Unit
) : PickMediaHandler(activity, requestId, isMultiSelect, openAsDocument, callback) {

    /**
     * Same value as the default type, so getMimeType and getDefaultMimeType agree.
     */
    private val mimeType = "*/*"

    override fun getRequestKey(): String = "PickCustomStickerHandler"

    override fun getDefaultMimeType() = "*/*"

    override fun getMimeType() = mimeType

    override fun getMimeTypes(): Array<String> =
        PickMediaHandler.svgMimeTypes
}
