/*
 * Keeps custom text mask bitmaps in one shared instance: every bitmap enters the inherited
 * in-memory LRU map. Only bitmaps whose model hash code CustomTextMaskManager.isUserMaskId accepts
 * are also written to a DiskBitmapCache, opened with a 10 MiB size argument and keyed by that hash
 * code as a decimal string. The directory and the disk cache open lazily on first use.
 */
package app.imagecache

import android.graphics.Bitmap
import app.context.StudioLib
import com.ixlevia.photostudio.utils.CustomTextMaskManager
import com.ixlevia.photostudio.utils.DiskBitmapCache
import java.io.File

class CustomTextMaskCache private constructor(
    diskLruCache: (() -> DiskBitmapCache?)?
) : MemoryDiskImageCache(diskLruCache) {

    companion object {
        private val thumbsDirLazy = lazy {
            DiskBitmapCache.getCacheFile(StudioLib.getAppContext(), "custom_text_masks_thumbs", true)
        }

        private val diskCacheLazy = lazy {
            DiskBitmapCache.open(StudioLib.getAppContext(), getThumbsDir(), 10L * 1024 * 1024, true)
        }

        @Volatile
        private var instance: CustomTextMaskCache? = null

        @JvmStatic
        fun obtain(): CustomTextMaskCache {
            return instance ?: synchronized(this) {
                instance ?: CustomTextMaskCache(
                    diskLruCache = { diskCacheLazy.value }
                ).also {
                    instance = it
                }
            }
        }

        private fun getThumbsDir(): File = thumbsDirLazy.value!!
    }

    /**
     * Overrides without calling super, so any mask that isUserMaskId rejects stays in memory only.
     */
    override fun put(model: Any, value: Bitmap) {
        lruCache.put(model, value)
        if (CustomTextMaskManager.isUserMaskId(model.hashCode())) {
            val cache = diskCacheLazy.value
            cache?.put(model.hashCode().toString(), value)
        }
    }
}
