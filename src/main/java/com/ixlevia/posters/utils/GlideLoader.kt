/*
 * Extension functions that start Glide loads for an ImageView and call back when each load ends.
 * All three build RequestOptions the same way: the given placeholder, DATA disk caching, no
 * animation, and optionally a signature tied to the file's modification time. They return early if
 * the holder reports the context gone. load puts the image into the view, loadIntoTarget passes
 * the drawable to the callback instead, and loadStylePreview reports the image's intrinsic width
 * and height.
 */
package com.ixlevia.posters.utils

import android.app.Activity
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import app.context.StudioLib as AppContextHolder
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.signature.MediaStoreSignature
import java.io.File

fun ImageView.load(
    url: String,
    placeholderRes: Int,
    centerCrop: Boolean = false,
    withSignature: Boolean = false,
    onLoadingFinished: () -> Unit = {}
) {
    var options = if (centerCrop) {
        RequestOptions.placeholderOf(placeholderRes)
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .dontAnimate()
            .centerCrop() as RequestOptions
    } else {
        RequestOptions.placeholderOf(placeholderRes)
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .dontAnimate() as RequestOptions
    }

    if (withSignature) {
        // The signature carries the file's last-modified time, so an edited file at the same url
        // misses the old cache entry; a missing file gives 0.
        options = options.signature(MediaStoreSignature("", File(url).lastModified(), 0)) as RequestOptions
    }
    val requestListener = object : RequestListener<Drawable> {
        override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: Target<Drawable>?,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            // Runs on both success and failure, so the caller cannot tell the two apart from this
            // callback.
            onLoadingFinished()
            // Returning false lets Glide go on to set the drawable into the view.
            return false
        }

        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            onLoadingFinished()
            return false
        }
    }

    // The view's context must be an Activity or this cast throws; no request is made when the
    // holder reports it gone.
    if (AppContextHolder.isActivityGone(context as Activity)) {
        return
    }
    Glide.with(this)
        .load(url)
        .apply(options)
        .listener(requestListener)
        .into(this)
}

fun ImageView.loadIntoTarget(
    url: String,
    placeholderRes: Int,
    centerCrop: Boolean = false,
    withSignature: Boolean = false,
    size: Int = -1,
    onLoadingFinished: (Drawable) -> Unit = {}
) {
    var options = if (centerCrop) {
        RequestOptions.placeholderOf(placeholderRes)
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .dontAnimate()
            .centerCrop() as RequestOptions
    } else {
        RequestOptions.placeholderOf(placeholderRes)
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .dontAnimate() as RequestOptions
    }

    // The size cap applies only without centerCrop: override(size) bounds both sides, so 512 with
    // a 2048x1024 image decodes to about 512x256.
    if (!centerCrop && size > 0) {
        options = options
            .downsample(DownsampleStrategy.FIT_CENTER)
            .override(size) as RequestOptions
    }

    if (withSignature) {
        options = options.signature(MediaStoreSignature("", File(url).lastModified(), 0)) as RequestOptions
    }

    if (AppContextHolder.isActivityGone(context as Activity)) {
        return
    }
    // Declared before it is assigned so that onLoadCleared can reach the target that into returns.
    var target: CustomTarget<Drawable>? = null
    target = Glide.with(this)
        .load(url)
        .apply(options)
        .into(
            object : CustomTarget<Drawable>() {
                override fun onLoadCleared(drawable: Drawable?) {
                    val d = resources.getDrawable(placeholderRes)
                    onLoadingFinished(d)
                    // The target is released once the placeholder has been delivered
                    Handler(Looper.getMainLooper()).post {
                        // Posting runs the clear after this callback has returned, not from inside
                        // it.
                        Glide.with(this@loadIntoTarget).clear(target)
                    }
                }

                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    onLoadingFinished(resource)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    // When Glide passes no drawable, the placeholder resource is loaded here so
                    // the callback always gets one.
                    onLoadingFinished(errorDrawable ?: resources.getDrawable(placeholderRes))
                }
            }
        )
}


fun ImageView.loadStylePreview(
    url: String,
    placeholderRes: Int,
    withSignature: Boolean = false,
    fitCenter: Boolean = true,
    circle: Boolean = false,
    onLoadingFinished: (Int, Int) -> Unit = {_, _ -> }
) {
    // fitCenter is always applied to the decoded image; the fitCenter parameter below only sets
    // the view's scale type.
    var options = RequestOptions.placeholderOf(placeholderRes).diskCacheStrategy(DiskCacheStrategy.DATA).fitCenter() as RequestOptions

    options = options.dontAnimate() as RequestOptions

    if (withSignature) {
        options = options.signature(MediaStoreSignature("", File(url).lastModified(), 0)) as RequestOptions
    }

    // Unlike the other two functions, this checks the context as given, without casting it to
    // Activity.
    if (AppContextHolder.isContextGone(this.context)) {
        return
    }

    if (fitCenter) {
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    var builder = Glide.with(this)
        .load(url)
        .apply(options)

    if (circle) {
        builder = builder.transform(CircleCropTransformation()) as RequestBuilder<Drawable>
    }

    builder.listener(object : RequestListener<Drawable> {
            override fun onResourceReady(
                resource: Drawable,
                model: Any,
                target: Target<Drawable>?,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                // Reports the size of the drawable as loaded, after the transformations above.
                onLoadingFinished(resource.intrinsicWidth, resource.intrinsicHeight)
                return false
            }

            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>,
                isFirstResource: Boolean
            ): Boolean {
                val d = resources.getDrawable(placeholderRes)
                // On failure, the placeholder's own intrinsic size is reported, so the callback
                // runs either way.
                onLoadingFinished(d.intrinsicWidth, d.intrinsicHeight)
                return false
            }
        })
        .into(this)
}
