package com.ixlevia.posters.ui.view

import app.ui.callbacks.ExportListener
import com.ixlevia.photostudio.data.PhotoPath
import app.image.writer.StylePreviewFiles
import java.io.IOException

/**
 * Creates a video file path for the result; on failure reports the error to [listener] and returns null.
 */
internal fun StyleAnimationController.resultPhotoPath(
    listener: ExportListener,
    isCreatePreview: Boolean
): PhotoPath? {
    // Stays null when file creation fails, and the error has then already gone to the listener.
    var resultPath: PhotoPath? = null
    // Only IOException is caught and reported. Other exceptions reach the caller.
    try {
        resultPath = StylePreviewFiles.createVideoFile()
    } catch (e: IOException) {
        listener.onExportError(e, null, isCreatePreview)
    }
    return resultPath
}
