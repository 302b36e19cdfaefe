/*
 * Keeps preview bitmaps in one disk cache shared by the whole process, keyed by string, with pack
 * ids turned into their decimal text. Puts and contains checks reach the disk only while the
 * remote config flag USE_CACHE3 is true, while getBitmap reads regardless of it. The cache
 * directory and disk cache live in the companion and are built lazily on the first access to
 * diskCache. getInstance hands out a single instance.
 */
package com.ixlevia.photostudio.utils

import android.graphics.Bitmap
import app.context.StudioLib
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ImagePreviewCache private constructor() {

    private val executor: ExecutorService = Executors.newCachedThreadPool()

    fun putPackBitmap(packId: Int, bitmap: Bitmap) {
        putBitmap(packId.toString(), bitmap)
    }

    fun putBitmap(key: String, bitmap: Bitmap) {
        if (StudioLib.getRemoteConfig().getBoolean("USE_CACHE3")) {
            diskCache?.removeEntry(key)
            diskCache?.put(key, bitmap)
        }
    }

    fun containsPack(packId: Int): Boolean {
        return containsKey(packId.toString())
    }

    fun containsKey(key: String): Boolean {
        if (StudioLib.getRemoteConfig().getBoolean("USE_CACHE3")) {
            if (diskCache?.contains(key) == true) return true
        }
        return false
    }

    fun getPackBitmap(packId: Int): Bitmap? {
        return getBitmap(packId.toString())
    }

    fun getBitmap(key: String): Bitmap? {
        return diskCache?.get(key)
    }

    companion object {
        @Volatile
        private var instance: ImagePreviewCache? = null

        private val cacheDirLazy = lazy { createCacheDir() }
        private val cacheDir by cacheDirLazy
        private val diskCacheLazy = lazy { createDiskCache() }
        private val diskCache by diskCacheLazy

        private fun createCacheDir(): File {
            return DiskBitmapCache.getCacheFile(
                StudioLib.getAppContext(), "preview_cache", true
            )!!
        }

        /**
         * May return null; the safe calls then make puts do nothing, contains checks false and
         * reads null.
         */
        private fun createDiskCache(): DiskBitmapCache? {
            return DiskBitmapCache.open(
                StudioLib.getAppContext(),
                cacheDir,
                26214400L,
                true
            )
        }

        @JvmStatic
        fun getInstance(): ImagePreviewCache {
            val result = instance
            if (result !== null) return result
            // The volatile field is read again under the lock, so two racing first callers still
            // end up with one instance.
            return synchronized(this) {
                val result2 = instance
                if (result2 !== null) {
                    result2
                } else {
                    ImagePreviewCache().also { instance = it }
                }
            }
        }
    }
}
