/*
 * Holds mask bitmaps keyed by ModelKey in memory and also stores custom masks on disk under the
 * id's string. getInstance builds one shared instance lazily, and the disk cache opens on first
 * access.
 */
package com.ixlevia.photostudio.utils.glide.cache

import android.graphics.Bitmap
import com.ixlevia.photostudio.utils.DiskCache
import com.ixlevia.photostudio.utils.MaskStore
import app.context.StudioLib
import model.ModelKey

class CustomTextMaskModelCache private constructor(
    diskCacheProvider: () -> DiskCache?
) : ModelCache<ModelKey, Bitmap>(diskCacheProvider) {

    /**
     * Memory always gets the bitmap; the disk write is skipped for non-custom ids or when opening
     * the disk cache gave null.
     */
    override fun put(model: ModelKey, value: Bitmap) {
        memoryCache().put(model, value)
        if (MaskStore.isCustomMask(model.id)) {
            diskLruCache?.put(model.id.toString(), value)
        }
    }
    companion object {

        private val cacheDir by lazy {
            DiskCache.createCacheDir(StudioLib.getAppContext(), "custom_text_masks_thumbs", true)
        }

        private val diskLruCache: DiskCache? by lazy {
            DiskCache.open(
                StudioLib.getAppContext(),
                cacheDir,
                10L shl 20,
                true
            )
        }

        @Volatile private var instance: CustomTextMaskModelCache? = null

        @JvmStatic
        fun getInstance(): CustomTextMaskModelCache {
            return instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both passed the
                // first check from building two instances.
                instance ?: CustomTextMaskModelCache({ diskLruCache }).also { instance = it }
            }
        }
    }
}
