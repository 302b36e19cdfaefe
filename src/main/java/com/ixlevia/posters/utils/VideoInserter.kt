/*
 * Registers an existing file path in the media store's external video collection as MP4, returning
 * the new row's Uri, or null if the insert yields none.
 */
package com.ixlevia.posters.utils

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object VideoInserter {

    @JvmStatic
    fun insertVideo(context: Context, path: String): Uri? {
        val values = ContentValues()
        values.put(MediaStore.Video.Media.DATA, path)
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
        return context.contentResolver.insert (
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            values
        )
    }
}
