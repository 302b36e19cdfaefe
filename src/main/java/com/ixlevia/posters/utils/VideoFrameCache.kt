/*
 * Memoizes video frame bitmaps in one process-wide map keyed by source, size and time. Frames are
 * decoded through VideoFrameHelper only on a miss. Full frames and square thumbnails use distinct
 * key markers, so they never collide. Entries stay until clearCache empties the map.
 */
package com.ixlevia.posters.utils

import android.graphics.Bitmap
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.packs.KeyStreamCipher

object VideoFrameCache {

    /**
     * Holds every bitmap returned so far, with no size limit or eviction.
     */
    private val cache = HashMap<String, Bitmap>()

    fun getBitmap(photoPath: PhotoPath, width: Int, height: Int, time: Long, encoder: KeyStreamCipher?): Bitmap? {
        // The key uses the URI when there is one, otherwise the file path
        val key = if (photoPath.uri.isNullOrEmpty()) {
            // E.g. path "/v.mp4", 320, 240 and time 1000 give the key "/v.mp4|f|320x240@1000".
            photoPath.path + "|f|" + width + "x" + height + "@" + time
        } else {
            photoPath.uri + "|f|" + width + "x" + height + "@" + time
        }
        // A null decode is not stored, so a frame that failed to decode is tried again on the next
        // call.
        return if (cache.containsKey(key)) {
            cache[key]
        } else {
            VideoFrameHelper.getFrameBitmap(photoPath, width, height, time, encoder)?.apply {
                cache[key] = this
            }
        }
    }

    fun getSquareBitmap(photoPath: PhotoPath, side: Int, time: Long, encoder: KeyStreamCipher?): Bitmap? {
        val key = if (photoPath.uri.isNullOrEmpty()) {
            // The "|s|" marker and the single side keep square keys apart from full-frame keys for
            // the same source and time.
            photoPath.path + "|s|" + side + "@" + time
        } else {
            photoPath.uri + "|s|" + side + "@" + time
        }
        return if (cache.containsKey(key)) {
            cache[key]
        } else {
            VideoFrameHelper.getThumbnail(photoPath, side, time, encoder)?.apply {
                cache[key] = this
            }
        }
    }

    fun clearCache() {
        // Only the map's references are dropped. Bitmaps already handed out remain with their
        // holders.
        cache.clear()
    }

}
