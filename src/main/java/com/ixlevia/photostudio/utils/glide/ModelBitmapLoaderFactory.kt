package com.ixlevia.photostudio.utils.glide

import android.graphics.Bitmap
import model.ImageCacheKey
import com.ixlevia.photostudio.utils.ImagePreviewCache
import app.context.StudioLib
import com.bumptech.glide.load.model.AssetUriLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.load.model.stream.UrlLoader
import java.io.InputStream

class ModelBitmapLoaderFactory : ModelLoaderFactory<ImageCacheKey, Bitmap> {
    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<ImageCacheKey, Bitmap> {
        // The URL loader wraps the stream loader found for GlideUrl to InputStream, and AssetUriLoader.StreamFactory over the
        // app assets yields the loader used for asset URIs.
        val factory = multiFactory.build(GlideUrl::class.java, InputStream::class.java)
        val readInputStreamLoader = UrlLoader(factory)
        val bitmapLoader =
            AssetUriLoader.StreamFactory(StudioLib.getAppContext().assets).build(multiFactory)
        // Fetched bitmaps go into the ImagePreviewCache singleton.
        return ModelBitmapLoader(
            readInputStreamLoader,
            bitmapLoader,
            ImagePreviewCache.getInstance()
        )
    }

    override fun teardown() {}
}
