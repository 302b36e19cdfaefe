package com.ixlevia.photostudio.utils.glide

import android.graphics.Bitmap
import preview.ImageCacheKey
import com.ixlevia.photostudio.utils.ImagePreviewCache
import app.context.StudioLib
import o6.a_2
import o6.h_2
import o6.o_2
import o6.p_2
import o6.s_2
import p6.g_2
import java.io.InputStream

class ModelBitmapLoaderFactory : p_2<ImageCacheKey, Bitmap> {
    override fun d(multiFactory: s_2): o_2<ImageCacheKey, Bitmap> {
        // The URL loader wraps the stream loader found for h_2 to InputStream, and a_2.c over the
        // app assets yields the loader used for asset URIs.
        val factory = multiFactory.d(h_2::class.java, InputStream::class.java)
        val readInputStreamLoader = g_2(factory)
        val bitmapLoader =
            a_2.c(StudioLib.getAppContext().assets).d(multiFactory)
        // Fetched bitmaps go into the ImagePreviewCache singleton.
        return ModelBitmapLoader(
            readInputStreamLoader,
            bitmapLoader,
            ImagePreviewCache.getInstance()
        )
    }

    override fun e() {}
}
