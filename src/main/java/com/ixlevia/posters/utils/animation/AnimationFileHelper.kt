package com.ixlevia.posters.utils.animation

import app.context.StudioLib as PhotoStudioLib
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.FileIOTools
import java.io.File

/**
 * Helper for animation-related file operations.
 * 
 * Provides utilities for:
 * - Creating temporary video files
 * - Getting style video preview paths
 */
object AnimationFileHelper {

    /**
     * Creates a temporary video file.
     *
     * Uses FileIOTools to find a storage location with sufficient
     * free space and creates a new media file with the MP4 extension.
     *
     * @return PhotoPath pointing to the created video file
     */
    fun createTempVideoFile(): PhotoPath {
        val directory = FileIOTools.getDataDirWithFreeSpaceCheck(PhotoStudioLib.getContext())
        val file = File(directory, FileIOTools.getNewFileName() + ".mp4")
        // The extension is passed separately, so only the base name of the file above is reused;
        // createMediaFile decides where the file goes.
        return FileIOTools.createMediaFile(file.nameWithoutExtension, ".mp4")
    }

    /**
     * Gets the file path for a style's video preview.
     *
     * Video previews are stored in the style previews directory with a generated
     * file name based on the style ID.
     *
     * @param styleId The style ID
     * @return PhotoPath pointing to the video preview file (may not exist)
     */
    fun getStyleVideoPreviewPath(styleId: Int): PhotoPath {
        // Built from the directory's path string, so the result holds a plain file path rather
        // than a content URI.
        val dirPath = FileIOTools.getStylePreviewsDir().path
        val videoPreviewFile = File(dirPath, FileIOTools.getGenerateStyleVideoPreviewFileName(styleId))
        return PhotoPath.create(videoPreviewFile.path)
    }
}
