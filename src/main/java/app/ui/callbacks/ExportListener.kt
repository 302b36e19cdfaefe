package app.ui.callbacks

import com.ixlevia.photostudio.data.PhotoPath

/**
 * Export listener.
 */
interface ExportListener {
    /**
     * Handles photo export.
     *
     * @param pathList The paths to exported photos.
     */
    fun onPhotosExported(pathList: List<PhotoPath>)

    /**
     * Handles photo export errors.
     *
     * @param ex The exception thrown during export.
     * @param commandLog The log of the executed command.
     * @param useFfmpeg Whether FFmpeg was used for the export.
     */
    fun onExportError(ex: Throwable, commandLog: String?, useFfmpeg: Boolean)
}
