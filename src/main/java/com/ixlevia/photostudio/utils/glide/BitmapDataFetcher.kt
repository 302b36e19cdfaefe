/*
 * Supplies Glide with a Bitmap for one model, taking it from the optional cache when possible and
 * otherwise from the loader, then storing a freshly loaded bitmap back in the cache. Every
 * failure, including a null or recycled result, is logged and reported through onLoadFailed rather
 * than thrown.
 */
package com.ixlevia.photostudio.utils.glide

import android.graphics.Bitmap

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import app.imagecache.ImageCache
import app.image.loaders.BitmapLoader
import logging.Logger
import model.ImageModel

class BitmapDataFetcher<Model : ImageModel>(
    private val provider: BitmapLoader<Model>,
    private val modelCache: ImageCache<in Model, Bitmap>?,
    private val model: Model
) : DataFetcher<Bitmap> {
    override fun getDataClass(): Class<Bitmap> {
        return Bitmap::class.java
    }

    override fun cleanup() {
        // not used
    }

    override fun cancel() {
        // not applicable
    }

    override fun getDataSource(): DataSource {
        return DataSource.LOCAL
    }

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Bitmap>) {
        try {
            var bitmap = modelCache?.get(model)
            // A recycled bitmap from the cache cannot be drawn, so it is handled the same way as a
            // cache miss and loaded again.
            if (bitmap == null || bitmap.isRecycled) {
                bitmap = provider.load(model) ?: throw Exception("loadData failed $model bitmap null")
                if (bitmap.isRecycled) {
                    throw Exception("loadData failed $model bitmap recycled")
                }

                // Only a bitmap that passed both checks is cached, and it replaces any recycled
                // entry stored for the model.
                modelCache?.put(model, bitmap)
            }
            callback.onDataReady(bitmap)
        } catch (ex: Exception) {
            Logger.logE(ex)
            callback.onLoadFailed(ex)
        }
    }
}
