package com.ixlevia.posters.utils

import android.graphics.Bitmap
import com.ixlevia.photostudio.data.ExifParams
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.BitmapLoader
import com.ixlevia.photostudio.utils.ExifReader

object AnimationPhotosBitmapCache {
    private val cache = HashMap<String, CacheEntry>()

    // An already cached uri only gets its retain count raised; the callback runs in both cases
    fun addBitmap(uri: String, callback: () -> Unit = {}) {
        if (cache.containsKey(uri)) {
            with(cache[uri]!!) {
                retainCount++
            }
        } else {
            val path = PhotoPath.create(null, uri)
            // A new entry starts at retainCount 0, which already counts its first holder: two
            // addBitmap calls leave 1, so the first removeBitmap only decrements and the second
            // drops the entry.
            cache[uri] = CacheEntry(BitmapLoader.loadBitmap(path), ExifReader.read(path))
        }
        callback()
    }

    fun getBitmap(uri: String) = cache[uri]?.bitmap

    fun getExifParams(uri: String) = cache[uri]?.exifParams

    // The entry is dropped only once nobody else retains it
    fun removeBitmap(uri: String) {
        // Unknown uris are ignored, so extra removals after the entry is gone do nothing.
        val entry = cache[uri] ?: return
        if (entry.retainCount == 0) {
            entry.bitmap = null
            cache.remove(uri)
        } else {
            entry.retainCount--
        }
    }

    fun clear() {
        cache.clear()
    }

    private class CacheEntry(var bitmap: Bitmap?, val exifParams: ExifParams, var retainCount: Int = 0)
}
