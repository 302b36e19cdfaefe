/*
 * Lets Glide create a CachedBitmapModelLoader for a model type, and hands the same loader and
 * optional cache to every model loader it builds.
 */
package com.ixlevia.photostudio.utils.glide

import android.graphics.Bitmap

import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import app.imagecache.ImageCache
import app.image.loaders.BitmapLoader
import model.ImageModel

class CachedBitmapLoaderFactory<Model : ImageModel>(
    private val provider: BitmapLoader<Model>,
    modelCache: ImageCache<in Model, Bitmap>?
) : ModelLoaderFactory<Model, Bitmap> {
    private val modelCache = modelCache as ImageCache<Model, Bitmap>?

    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<Model, Bitmap> {
        // multiFactory is ignored; each call returns a new model loader that shares this factory's
        // provider and cache.
        return CachedBitmapModelLoader(provider, modelCache)
    }

    override fun teardown() {
        // not used
    }
}
