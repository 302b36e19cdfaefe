/*
 * Tells Glide how to load any model of its type: each request gets a BitmapDataFetcher for that
 * model, with the model object itself as the cache key.
 */
package com.ixlevia.photostudio.utils.glide

import android.graphics.Bitmap

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.signature.ObjectKey
import app.imagecache.ImageCache
import app.image.loaders.BitmapLoader
import model.ImageModel

class CachedBitmapModelLoader<Model : ImageModel>(
    private  val provider: BitmapLoader<Model>,
    modelCache: ImageCache<in Model, Bitmap>?
) : ModelLoader<Model, Bitmap> {
    private val modelCache = modelCache as ImageCache<Model, Bitmap>?

    override fun buildLoadData(model: Model, width: Int, height: Int, options: Options): ModelLoader.LoadData<Bitmap>? {
        // ObjectKey relies on the model's equals and hashCode, so equal models share a key. Width,
        // height and options are not used, so the fetcher returns the bitmap at whatever size the
        // loader produces.
        return ModelLoader.LoadData(ObjectKey(model), BitmapDataFetcher(provider, modelCache, model))
    }

    /**
     * Returns true for every model, so this loader claims all models of its type.
     */
    override fun handles(model: Model): Boolean = true
}
