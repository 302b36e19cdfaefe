/*
 * Stores preview bitmaps in a disk LRU cache of 25 * 1024 * 1024 = 26,214,400 bytes in a
 * "preview_cache" directory. Pack previews use the pack id as a string key. The remote flag
 * USE_CACHE3 gates writes and containsKey, but getBitmap reads from the cache whatever the flag
 * says. A single instance comes from obtainInstance, and the cache itself lives in the companion.
 */
package com.ixlevia.photostudio.utils

import android.graphics.Bitmap
import app.context.StudioLib
import java.util.concurrent.Executors

class PreviewCache private constructor() {
    private val executor = Executors.newCachedThreadPool()

    fun putPreview(packId: Int, bitmap: Bitmap) {
        putBitmap(packId.toString(), bitmap)
    }

    /**
     * Removing the key first replaces any existing entry for it.
     */
    fun putBitmap(key: String, bitmap: Bitmap) {
        if (StudioLib.getRemoteConfig().getBoolean("USE_CACHE3")) {
            diskLruCache.remove(key)
            diskLruCache.put(key, bitmap)
        }
    }

    fun hasPreview(packId: Int): Boolean {
        return containsKey(packId.toString())
    }

    fun containsKey(key: String): Boolean {
        return StudioLib.getRemoteConfig().getBoolean("USE_CACHE3") && diskLruCache.contains(key)
    }

    fun getPreview(packId: Int): Bitmap? {
        return getBitmap(packId.toString())
    }

    fun getBitmap(key: String): Bitmap? {
        return diskLruCache.get(key)
    }

    companion object {
        private val cacheDir by lazy {
            DiskLruCache.getDiskCacheDir(
                StudioLib.getAppContext(),
                "preview_cache",
                true,
            )!!
        }

        /**
         * The cache opens on first use, and the !! throws if the directory or the cache cannot be
         * obtained.
         */
        private val diskLruCache by lazy { DiskLruCache.open(StudioLib.getAppContext(), cacheDir, 25 * 1024 * 1024L, true)!! }

        @Volatile
        private var instance: PreviewCache? = null

        @JvmStatic
        fun obtainInstance(): PreviewCache {
            // Double-checked locking on the volatile field means at most one instance is ever
            // created, even when threads race on the first call.
            instance ?: synchronized(this) {
                instance ?: PreviewCache().also { instance = it }
            }
            return instance!!
        }
    }
}
