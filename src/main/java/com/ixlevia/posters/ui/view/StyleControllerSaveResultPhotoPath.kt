/*
 * Creates a new video output file, reporting an IOException to the export listener and returning
 * null instead of throwing.
 */
package com.ixlevia.posters.ui.view

import app.ui.callbacks.ExportListener
import com.ixlevia.photostudio.data.PhotoPath
import app.image.writer.StylePreviewFiles
import java.io.IOException

internal fun saveResultPhotoPath(
    animationExportListener: ExportListener,
    repeatOnBusy: Boolean
): PhotoPath? {
    var photoPath: PhotoPath? = null

    try {
        photoPath = StylePreviewFiles.createVideoFile()
    } catch (e: IOException) {
        // Only IOException is caught here; other exceptions reach the caller.
        animationExportListener.onExportError(e, null, repeatOnBusy)
    }

    return photoPath
}
