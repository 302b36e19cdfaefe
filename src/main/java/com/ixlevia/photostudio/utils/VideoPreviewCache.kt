/*
 * Keeps one media3 SimpleCache for video previews in a folder under the app cache directory, since
 * media3 allows only one SimpleCache per folder. getCache builds it on the first call with
 * double-checked locking, and only the context of that first call is used.
 */
package com.ixlevia.photostudio.utils

import android.annotation.SuppressLint
import android.content.Context
import androidx.media3.datasource.cache.SimpleCache
import eviction.PreviewCacheEvictor
import storage.PreviewDatabaseProvider
import java.io.File

@SuppressLint("UnsafeOptInUsageError")
object VideoPreviewCache {
    @Volatile
    private var cache: SimpleCache? = null
    private val lock = Any()

    fun getCache(context: Context): SimpleCache {
        return cache ?: synchronized(lock) {
            cache ?: createCache(context).also { cache = it }
        }
    }

    private fun createCache(context: Context): SimpleCache {
        return SimpleCache(
            File((FileIOTools.getCacheDir(context)), "packageVideoPreviewCache"),
            PreviewCacheEvictor(),
            PreviewDatabaseProvider(context)
        )
    }
}
