/*
 * Keeps one decoded bitmap and its EXIF orientation info per URI string, shared between callers
 * that pair load with release. Loading a URI that is already cached only bumps its retain count
 * and does not decode again. release counts down, and evicts the entry once the count is already
 * zero. The map is a plain HashMap with no locking.
 */
package com.ixlevia.posters.utils

import android.graphics.Bitmap
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.data.TransformInfo
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.photostudio.utils.ExifOrientationUtils

object BitmapCache {

    private val cache = HashMap<String, BitmapEntry>()

    /**
     * The first load leaves retainCount at 0, so the count equals the number of extra holders
     * beyond the first.
     */
    private class BitmapEntry(var bitmap: Bitmap?, val exifParams: TransformInfo, var retainCount: Int = 0)

    fun load(uri: String, callback: () -> Unit = { }) {
        val bitmapEntry = cache[uri]
        if (bitmapEntry != null) {
            bitmapEntry.retainCount++
        } else {
            val photoPath = PhotoPath.of(null, uri)
            cache[uri] = BitmapEntry(
                BitmapUtils.loadOriginalBitmap(photoPath),
                ExifOrientationUtils.getOrientationInfo(photoPath)!!
            )
        }
        callback()
    }

    fun clear() {
        cache.clear()
    }

    fun getBitmap(uri: String) = cache[uri]?.bitmap

    fun getExifParams(uri: String) = cache[uri]?.exifParams

    // Drops the entry once no further holders remain, otherwise decrements its retain count
    fun release(uri: String) {
        val bitmapEntry = cache[uri]
        if (bitmapEntry?.retainCount == 0) {
            bitmapEntry.bitmap = null
            cache.remove(uri)
        } else {
            bitmapEntry?.let {
                it.retainCount--
            }
        }
    }
}
