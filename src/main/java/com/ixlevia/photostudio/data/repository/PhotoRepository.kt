/*
 * Gives access to the photo held by PhotoHolder, as the editor object (reloaded on request or when
 * empty) or as a Bitmap copy of its main image.
 */
package com.ixlevia.photostudio.data.repository

import android.graphics.Bitmap
import com.ixlevia.photostudio.data.PhotoEditor
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.photostudio.utils.PhotoHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PhotoRepository {
    private val photoManager = PhotoHolder.getInstance()

    fun loadPhoto2(reload: Boolean = true): PhotoEditor = photoManager.getPhotoSynced(reload)

    fun getMainImageCopy(): Bitmap = BitmapUtils.copyBitmapViaCacheFile(photoManager.photo.bitmap, false)

    /**
     * Returns the current photo, loading it on the IO dispatcher if it is empty
     */
    suspend fun loadPhoto(): PhotoEditor {
        val holder = PhotoHolder.getInstance()
        // A photo whose bitmap is present is returned without any reload.
        if (!holder.getPhotoSynced(false).isBitmapEmpty) {
            return holder.getPhotoSynced(false)
        }
        // Only an empty bitmap triggers reloadPhoto, run off the caller's thread on the IO
        // dispatcher, after which the photo is read again.
        return withContext(Dispatchers.IO) {
            holder.reloadPhoto(false)
            holder.getPhotoSynced(false)
        }
    }
}
