/*
 * Caches texture thumbnails by ModelKey in memory and writes cacheable ids to a disk cache opened
 * lazily in its own directory. It uses the same lazily built singleton, and clear empties both
 * layers at once.
 */
package com.ixlevia.photostudio.utils.glide.cache

import android.graphics.Bitmap
import com.ixlevia.photostudio.utils.DiskCache
import com.ixlevia.photostudio.utils.TextureUtils
import app.context.StudioLib
import model.ModelKey

class TextureModelCache private constructor(
    diskCacheProvider: () -> DiskCache?
) : ModelCache<ModelKey, Bitmap>(diskCacheProvider) {

    /**
     * modelClass is ignored, so memory and disk are emptied whatever is passed, including null.
     */
    override fun clear(modelClass: Class<out ModelKey>?) {
        memoryCache().clear()
        diskCache().clear()
    }

    override fun put(model: ModelKey, value: Bitmap) {
        memoryCache().put(model, value)
        // Disk entries are keyed by id.toString(), so keys with the same id share one disk entry.
        if (TextureUtils.isCacheable(model.id)) {
            diskLruCache?.put(model.id.toString(), value)
        }
    }
    companion object {

        private val cacheDir by lazy {
            DiskCache.createCacheDir(StudioLib.getAppContext(), "tex_thumbnails3", true)
        }

        /**
         * The size limit 10L shl 20 is 10,485,760 bytes (10 MiB).
         */
        private val diskLruCache: DiskCache? by lazy {
            DiskCache.open(
                StudioLib.getAppContext(),
                cacheDir,
                10L shl 20,
                true
            )
        }

        @Volatile private var instance: TextureModelCache? = null

        @JvmStatic
        fun getInstance(): TextureModelCache {
            return instance ?: synchronized(this) {
                instance ?: TextureModelCache({ diskLruCache }).also { instance = it }
            }
        }
    }
}
