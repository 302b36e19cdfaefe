/*
 * Replaces the selected layer with a photo from a Uri or file path, passing the index, ratio and
 * history flags to the style layout unchanged.
 */
package com.ixlevia.posters.ui.view

import android.net.Uri

internal class ReplaceLayerWithMediaAction(private val controller: StyleController, private val uri: Uri?, private val filePath: String?, private val index: Int, private val keepRatio: Boolean, private val addToHistory: Boolean) {
    fun run() {
        controller.styleLayout.replaceSelectedWithPhoto(uri, filePath, index, keepRatio, addToHistory)
    }
}
