package com.ixlevia.photostudio.data

import android.content.ContentResolver
import android.graphics.BitmapFactory
import android.net.Uri

/**
 * The photo being edited, as FileIOTools sees it when it saves over it: file name, folder, path
 * and source uri.
 */
class FaceAwarePhoto(val name: String, val dirPath: String, val path: String?, val uri: String?) {

    companion object {
        /** True when the content behind the uri decodes as an image. */
        @JvmStatic
        fun isDecodableUri(uri: String, resolver: ContentResolver): Boolean = try {
            resolver.openInputStream(Uri.parse(uri))?.use {
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeStream(it, null, options)
                options.outWidth > 0 && options.outHeight > 0
            } ?: false
        } catch (e: Exception) {
            false
        }
    }
}
