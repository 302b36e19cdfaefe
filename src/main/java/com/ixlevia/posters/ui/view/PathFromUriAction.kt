/*
 * Resolves a file path for a possibly null Uri through the controller's activity; the result is
 * nullable.
 */
package com.ixlevia.posters.ui.view

import android.net.Uri
import com.ixlevia.photostudio.utils.ContentUriUtils

internal class PathFromUriAction(private val controller: StyleController, private val uri: Uri?) {
    fun run(): String? {
        return ContentUriUtils.resolveFilePath(controller.activity, uri, false)
    }
}
