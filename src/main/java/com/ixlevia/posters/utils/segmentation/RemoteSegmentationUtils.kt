/*
 * Moves segmentation results between a private cache subdirectory and a shared media file.
 * saveToCacheDir writes a bitmap under the cache's "segmentation" folder and returns a file Uri.
 * saveFromCacheToFiles copies that Uri's bytes into a newly created PNG media file and returns its
 * media Uri. clearCacheDir removes the whole folder.
 */
package com.ixlevia.posters.utils.segmentation

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.net.toUri
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.ContentUriUtils
import com.ixlevia.photostudio.utils.FileIOTools
import app.context.StudioLib
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object RemoteSegmentationUtils {

    /**
     * The destination opens in "w" mode first. If either stream cannot be opened, the copy is
     * skipped without error, and use closes both streams.
     */
    private fun copyUriContent(fromUri: Uri, toUri: Uri) {
        StudioLib.getAppContext().contentResolver.openOutputStream(toUri, "w")?.use { outputStream ->
            FileIOTools.openStream(StudioLib.getAppContext(), "", fromUri)?.use { input ->
                FileIOTools.copy(input, outputStream)
            }
        }
    }

    fun segmentationFileName(uuid: UUID) = "segmentation_$uuid"

    suspend fun saveToCacheDir(context: Context, bitmap: Bitmap, fileName: String): Uri {
        return withContext(Dispatchers.IO) {
            val segmentationDir = File(FileIOTools.getCacheDir(context), "segmentation")
            // The result is ignored, so an existing folder is fine. Only one level is created, so
            // the cache directory itself must already exist.
            segmentationDir.mkdir()

            // This throws NullPointerException if save2file returns null.
            FileIOTools.save2file(bitmap, segmentationDir.absolutePath, fileName, null, true)!!
                .path.let { File(it).toUri() }
        }
    }

    suspend fun saveFromCacheToFiles(srcUri: Uri, fileName: String): Uri {
        return withContext(Dispatchers.IO) {
            val pp =
                FileIOTools.createMediaFile(null, fileName, ".png").run {
                    // A created file without a Uri gets one looked up or inserted for its path.
                    // That Uri can still be null.
                    if (uri.isNullOrEmpty()) {
                        val media = ContentUriUtils.getOrInsertMediaUri(StudioLib.getAppContext(), path, true)
                        PhotoPath.of(path, media?.toString())
                    } else {
                        this
                    }
                }

            pp.let {
                copyUriContent(srcUri, it.uri.toUri())
                // return saved media uri
                ContentUriUtils.getMediaUri(it.path)
            }
        }
    }

    suspend fun clearCacheDir(context: Context): Boolean {
        return withContext(Dispatchers.IO) {
            val segmentationDir = File(FileIOTools.getCacheDir(context), "segmentation")
            // Returns false if any entry could not be deleted.
            segmentationDir.deleteRecursively()
        }
    }
}
