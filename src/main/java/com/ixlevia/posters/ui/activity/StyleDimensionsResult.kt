/*
 * Builds a style for the given size and type, then opens it in the style editor as a new one.
 */
package com.ixlevia.posters.ui.activity

import com.ixlevia.posters.utils.Statistics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun createStyleAndOpenEditor(activity: MainActivity, width: Int?, height: Int?, type: Int) {
    // Style creation runs on Dispatchers.IO, and openStyleEditor then resumes in the caller's
    // coroutine context.
    val styleId = withContext(Dispatchers.IO) {
        styleIdFromDimensions(activity, width, height, type)
    }
    activity.openStyleEditor(
        styleId,
        isNew = true,
        firstChoiceParam = Statistics.FirstChoiceParam.CREATE_NEW_EMPTY_STYLE,
    )
}
