/*
 * Starts Glide loads of an ImageModel into an ImageView, tied either to a given Context or to the
 * view. Every path turns off hardware bitmaps and both memory and disk caching, so each load goes
 * through the registered model loader again and the result is a software bitmap.
 */
package com.ixlevia.photostudio.utils.glide

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import model.ImageModel
import com.ixlevia.posters.R

object GlideImageLoader {

    @JvmStatic
    fun load(model: ImageModel, context: Context, view: ImageView) {
        // Glide.with(context) ties the request to the context's lifecycle rather than to the
        // view's.
        val requestManager = Glide.with(context)
        loadInto(requestManager, model, view)
    }

    @JvmStatic
    fun loadWithView(model: ImageModel, view: ImageView) {
        val requestManager = Glide.with(view)
        loadInto(requestManager, model, view)
    }

    @JvmStatic
    fun loadInto(requestManager: RequestManager, model: ImageModel, view: ImageView) {
        // Because the caches are skipped, loading an equal model again fetches it again; any reuse
        // is left to the model loader's own cache.
        val factory =
            requestManager
                .load(model)
                .apply(RequestOptions().disallowHardwareConfig().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE))
        factory.into(view)
    }

    @JvmStatic
    fun loadPlaceholder(model: ImageModel, view: ImageView) {
        // Uses the same options as loadInto, plus a placeholder drawable that is shown until the
        // bitmap arrives.
        val factory =
            Glide.with(view)
                .load(model)
                .placeholder(R.drawable.placeholder)
                .apply(RequestOptions().disallowHardwareConfig().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE))
        factory.into(view)
    }
}
