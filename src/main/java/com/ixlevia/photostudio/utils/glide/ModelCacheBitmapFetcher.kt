/*
 * Supplies a Bitmap for one ImageCacheKey, from the shared preview cache when possible and
 * otherwise by decoding a stream. loadData uses the asset loader for urls with the android_asset
 * file prefix and the URL loader for all others. A private callback decodes each stream and
 * forwards the bitmap or failure to Glide's callback. Only URL results are written back to the
 * cache.
 */
package com.ixlevia.photostudio.utils.glide

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.context.StudioLib
import model.ImageCacheKey
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.ixlevia.photostudio.utils.ImagePreviewCache
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.stream.UrlLoader
import java.io.InputStream
import java.net.URL

class ModelCacheBitmapFetcher(
    private val urlLoader: UrlLoader,
    private val assetLoader: ModelLoader<Uri, InputStream>,
    private val modelCache: ImagePreviewCache,
    private val model: ImageCacheKey
) : DataFetcher<Bitmap> {
    /**
     * One options object is shared by both loaders; its options are passed on each stream load.
     */
    private val options = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)

    /**
     * Set by loadFromUrl. It stays null for cache hits and asset loads, so cancel and cleanup then
     * do nothing.
     */
    @Volatile
    private var urlFetcher: DataFetcher<InputStream>? = null

    override fun getDataClass(): Class<Bitmap> {
        return Bitmap::class.java
    }

    override fun getDataSource(): DataSource {
        return DataSource.LOCAL
    }

    override fun cleanup() {
        urlFetcher?.cleanup()
    }

    override fun cancel() {
        urlFetcher?.cancel()
    }

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Bitmap>) {
        try {
            var bitmap = modelCache.getBitmap(model.key)
            // A cached bitmap is used only if it exists, is not recycled and is wider than the
            // bottom bar height. For example, with a bar height of 56, a bitmap 56 wide is fetched
            // again and one 57 wide is returned as is.
            if (bitmap == null || bitmap.isRecycled || (bitmap.width <= StudioLib.getBottomBarHeight())) {
                if (model.url.startsWith("file:///android_asset/")) {
                    loadFromAssets(model, priority, callback)
                } else {
                    loadFromUrl(model, priority, callback)
                }
            } else {
                callback.onDataReady(bitmap)
            }
        } catch (ex: Exception) {
            // Every failure, including a bad URL, is passed to Timber.e and then to the
            // callback, so loadData itself never throws.
            timber.log.Timber.e(ex)
            callback.onLoadFailed(ex)
        }
    }

    private fun loadFromAssets(model: ImageCacheKey, priority: Priority, callback: DataFetcher.DataCallback<in Bitmap>) {
        val uri = Uri.parse(model.url)
        val data = assetLoader.buildLoadData(uri, -1, -1, options.options)
        data?.fetcher?.loadData(priority, AssetStreamCallback(callback, model))
    }

    private fun loadFromUrl(model: ImageCacheKey, priority: Priority, callback: DataFetcher.DataCallback<in Bitmap>) {
        val data = urlLoader.buildLoadData(URL(model.url), -1, -1, options.options)
        val fetcher = data?.fetcher
        // Stored before loading starts, so a cancel that arrives during the fetch reaches this
        // fetcher.
        urlFetcher = fetcher
        fetcher?.loadData(priority, UrlStreamCallback(callback, this, model))
    }

    private class AssetStreamCallback(
        private val callback: DataFetcher.DataCallback<in Bitmap>,
        private val model: ImageCacheKey
    ) : DataFetcher.DataCallback<InputStream> {
        override fun onDataReady(data: InputStream?) {
            try {
                // use closes the stream after decoding, even when decodeStream throws.
                data?.use {
                    val bitmap = BitmapFactory.decodeStream(it)
                    // decodeStream returns null for data it cannot decode, and that case becomes
                    // an IllegalStateException failure.
                    if (bitmap != null) {
                        callback.onDataReady(bitmap)
                    } else {
                        callback.onLoadFailed(IllegalStateException("Can't decode bitmap from " + model.url))
                    }
                }
            } catch (ex: Exception) {
                callback.onLoadFailed(ex)
            }
        }

        override fun onLoadFailed(e: Exception) {
            callback.onLoadFailed(e)
        }
    }

    /**
     * Holds the outer fetcher so a successful decode can reach its private modelCache.
     */
    private class UrlStreamCallback(
        private val callback: DataFetcher.DataCallback<in Bitmap>,
        private val fetcher: ModelCacheBitmapFetcher,
        private val model: ImageCacheKey
    ) : DataFetcher.DataCallback<InputStream> {
        override fun onDataReady(data: InputStream?) {
            try {
                data?.use {
                    val bitmap = BitmapFactory.decodeStream(it)
                    if (bitmap != null) {
                        // Caching here lets a later request for the same key skip the network, as
                        // long as the bitmap passes the width check in loadData.
                        fetcher.modelCache.putBitmap(model.key, bitmap)
                        callback.onDataReady(bitmap)
                    } else {
                        callback.onLoadFailed(IllegalStateException("Can't decode bitmap from " + model.url))
                    }
                }
            } catch (ex: Exception) {
                callback.onLoadFailed(ex)
            }
        }

        override fun onLoadFailed(e: Exception) {
            callback.onLoadFailed(e)
        }
    }
}
