package app.imagecache

import android.graphics.Bitmap
import com.ixlevia.photostudio.utils.DiskBitmapCache
import java.util.ArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * In-memory LRU bitmap cache, optionally backed by a disk cache.
 */
open class MemoryDiskImageCache(
    private val diskCacheProvider: (() -> DiskBitmapCache?)?
) : ImageCache<Any, Bitmap> {

    /**
     * Holds at most 250 bitmaps, since LruMap counts each entry as 1.
     */
    protected val lruCache: LruMap<Any, Bitmap> = LruMap(250)
    /**
     * The pool size is 2 × cores + 1, for example 9 threads on 4 cores.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2 + 1)
    // bitmaps removed from the memory cache stay referenced here until cleared
    protected val recentBitmaps: MutableList<Bitmap?> = ArrayList()

    open fun clear2(modelClass: Class<out Any>?) {
        lruCache.evictMatching(modelClass)
        recentBitmaps.clear()
    }

    override fun get(model: Any): Bitmap? {
        // attempt to load from memory
        var result: Bitmap? = lruCache[model]
        // attempt to load from disk
        if (result == null) {
            // Disk entries are keyed by model.hashCode() as a decimal string, so models with equal
            // hash codes share one disk entry.
            result = diskCacheProvider?.invoke()?.get(model.hashCode().toString())
            if (result != null) {
                // cache result to memory
                lruCache.put(model, result)
            }
        }
        return result
    }

    override fun put(model: Any, value: Bitmap) {
        lruCache.put(model, value)
        diskCacheProvider?.invoke()?.put(model.hashCode().toString(), value)
    }

    /**
     * A null model does nothing.
     */
    open fun cacheAndPersist(model: Any?) {
        model?.let {
            // The bitmap leaves the memory cache but stays referenced until clear2. A missing
            // entry adds null.
            val previewBitmap: Bitmap? = lruCache.remove(it)
            recentBitmaps.add(previewBitmap)
            // The disk work runs on the pool and may finish after this returns.
            executor.execute { writeToDisk(it) }
        }
    }

    private fun writeToDisk(model: Any) {
        diskCacheProvider?.invoke()?.remove(model.hashCode().toString())
    }
}
