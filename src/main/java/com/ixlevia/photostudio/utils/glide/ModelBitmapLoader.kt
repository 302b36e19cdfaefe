/*
 * Turns an ImageCacheKey into Glide load data for a Bitmap. The key object itself is the cache
 * key, and a ModelCacheBitmapFetcher built from the URL loader, the asset loader and the preview
 * cache does the fetching.
 */
package com.ixlevia.photostudio.utils.glide

import android.graphics.Bitmap
import android.net.Uri
import com.bumptech.glide.signature.ObjectKey
import model.ImageCacheKey
import com.ixlevia.photostudio.utils.ImagePreviewCache
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.stream.UrlLoader
import java.io.InputStream

class ModelBitmapLoader(
    private val urlLoader: UrlLoader,
    private val assetLoader: ModelLoader<Uri, InputStream>,
    private val modelCache: ImagePreviewCache
) : ModelLoader<ImageCacheKey, Bitmap> {
    override fun buildLoadData(
        model: ImageCacheKey,
        width: Int,
        height: Int,
        options: Options
    ): ModelLoader.LoadData<Bitmap> {
        return ModelLoader.LoadData(
            ObjectKey(model),
            ModelCacheBitmapFetcher(urlLoader, assetLoader, modelCache, model)
        )
    }

    /**
     * Every ImageCacheKey is accepted; the fetcher picks asset or URL loading from the key's url.
     */
    override fun handles(model: ImageCacheKey): Boolean {
        return true
    }
}
