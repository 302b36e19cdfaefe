package com.ixlevia.photostudio.utils.glide

import android.graphics.Bitmap
import android.net.Uri
import b7.e_2
import preview.ImageCacheKey
import com.ixlevia.photostudio.utils.ImagePreviewCache
import k6.d_2
import o6.o_2
import p6.g_2
import java.io.InputStream

/**
 * Produces a Bitmap for an ImageCacheKey: modelCache first, then an asset or URL stream.
 */
class ModelBitmapLoader(
    private val urlLoader: g_2,
    private val assetLoader: o_2<Uri, InputStream>,
    private val modelCache: ImagePreviewCache
) : o_2<ImageCacheKey, Bitmap> {
    override fun a(
        model: ImageCacheKey,
        width: Int,
        height: Int,
        options: d_2
    ): o_2.a_2<Bitmap> {
        // Size and options are not used. The fetcher picks the source on each request.
        return o_2.a_2(
            e_2(model),
            ModelCacheBitmapFetcher(urlLoader, assetLoader, modelCache, model)
        )
    }

    override fun b(model: ImageCacheKey): Boolean {
        return true
    }
}
