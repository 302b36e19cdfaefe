/*
 * Keeps texture thumbnails in one shared instance: every bitmap enters the inherited in-memory LRU
 * map. Only bitmaps whose model hash code TextureRepository.isCustomId accepts also go to a
 * DiskBitmapCache, opened with a 10 MiB size argument and keyed by that hash code as a decimal
 * string. The directory and the disk cache open lazily on first use.
 */
package app.imagecache

import android.graphics.Bitmap
import app.context.StudioLib
import com.ixlevia.photostudio.utils.DiskBitmapCache
import com.ixlevia.photostudio.utils.TextureRepository
import java.io.File

/**
 * A memory and disk cache for texture thumbnails.
 */
class TexThumbnailCache private constructor(
    diskCacheProvider: (() -> DiskBitmapCache?)?,
) : MemoryDiskImageCache(diskCacheProvider) {

    companion object {
        private val thumbsDirLazy = lazy {
            DiskBitmapCache.getCacheFile(StudioLib.getAppContext(), "tex_thumbnails3", true)
        }

        private val diskCacheLazy = lazy {
            DiskBitmapCache.open(StudioLib.getAppContext(), getThumbsDir(), 10L * 1024 * 1024, true)
        }

        @Volatile
        private var instance: TexThumbnailCache? = null

        @JvmStatic
        fun obtain(): TexThumbnailCache {
            return instance ?: synchronized(this) {
                instance ?: TexThumbnailCache(
                    diskCacheProvider = { diskCacheLazy.value }
                ).also {
                    instance = it
                }
            }
        }

        private fun getThumbsDir(): File = thumbsDirLazy.value!!
    }

    /**
     * Drops every memory entry whatever modelClass is, whereas the superclass evicts only keys of
     * that class.
     */
    override fun clear2(modelClass: Class<out Any>?) {
        lruCache.evictAll()
        recentBitmaps.clear()
    }

    override fun put(model: Any, value: Bitmap) {
        lruCache.put(model, value)
        if (TextureRepository.isCustomId(model.hashCode())) {
            diskCacheLazy.value?.put(model.hashCode().toString(), value)
        }
    }
}
