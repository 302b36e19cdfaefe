/*
 * Builds file locations for style preview videos under the app's data directory.
 */
package app.image.writer

import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.FileIOTools

import app.context.StudioLib

import java.io.File
import java.io.IOException

object StylePreviewFiles {
    /**
     * For style 7 this gives style_preview7.mp4.
     */
    private fun previewFileName(styleId: Int) = "style_preview$styleId.mp4"

    /**
     * Creates the style_previews folder on first use, so files resolved inside it can be written.
     */
    private fun previewDirectory(): File {
        val appContext = StudioLib.getAppContext()
        val dir = File(FileIOTools.getDataDir(appContext), "style_previews")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * Passes only the base name of a fresh file name to FileIOTools.createMediaFile with an .mp4
     * extension; the !! throws if that call returns null.
     */
    @Throws(IOException::class)
    fun createVideoFile(): PhotoPath {
        val videoFile = FileIOTools.createMediaFile(
            File(
                FileIOTools.getDataDirWithFreeSpaceCheck(StudioLib.getAppContext()),
                FileIOTools.getNewFileName() + ".mp4"
            ).normalize().nameWithoutExtension, ".mp4")
        return videoFile!!
    }

    fun getPreviewFile(styleId: Int): PhotoPath {
        val mediaPath = File(previewDirectory(), previewFileName(styleId)).absolutePath
        return PhotoPath.create(mediaPath)
    }
}
