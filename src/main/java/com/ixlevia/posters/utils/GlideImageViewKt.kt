/*
 * Extension functions start Glide loads of a path or URI string into an ImageView. Every load
 * caches source data on disk, skips animation and shows a placeholder resource while loading. Each
 * builds a RequestOptions and can add a signature taken from the file, so a changed file misses
 * the cache. No request starts once the host is gone. The outcome is reported through a callback:
 * a bare notification, the resulting drawable, or its intrinsic width and height, with the richer
 * two falling back to the placeholder on failure.
 */
package com.ixlevia.posters.utils

import android.app.Activity
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import androidx.documentfile.provider.DocumentFile
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.signature.MediaStoreSignature
import com.ixlevia.photostudio.utils.FileIOTools
import app.context.StudioLib
import java.io.File

fun ImageView.loadImage(
    url: String,
    placeholder: Int,
    centerCrop: Boolean = false,
    signature: Boolean = false,
    onLoadingFinished: () -> Unit = {}
) {
    var options = if (centerCrop) {
        RequestOptions.placeholderOf(placeholder).diskCacheStrategy(DiskCacheStrategy.DATA)
            .dontAnimate().centerCrop()
    } else {
        RequestOptions.placeholderOf(placeholder).diskCacheStrategy(DiskCacheStrategy.DATA).dontAnimate()
    }

    if (signature) {
        // The file's last-modified time goes into the cache key, so an edited file loads fresh.
        // File.lastModified gives 0 for a missing file, so all missing paths share one signature.
        options = options.signature(MediaStoreSignature("", File(url).lastModified(), 0))
    }

    val requestListener = object : RequestListener<Drawable> {
        override fun onLoadFailed(
            e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean
        ): Boolean {
            onLoadingFinished()
            // Returning false leaves Glide to apply its normal failure handling to the view. The
            // callback runs on failure and on success alike.
            return false
        }

        override fun onResourceReady(
            resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean
        ): Boolean {
            onLoadingFinished()
            return false
        }
    }

    // When the activity is gone, no request starts and onLoadingFinished is never called.
    if (!StudioLib.isActivityGone(context as Activity)) {
        Glide.with(this).load(url).apply(options).listener(requestListener).into(this)
    }
}

fun ImageView.loadImageWithCallback(
    url: String,
    placeholder: Int,
    centerCrop: Boolean = false,
    signature: Boolean = false,
    size: Int = -1,
    onLoadingFinished: (Drawable) -> Unit = {}
) {
    var options = if (centerCrop) {
        RequestOptions.placeholderOf(placeholder).diskCacheStrategy(DiskCacheStrategy.DATA)
            .dontAnimate().centerCrop()
    } else {
        RequestOptions.placeholderOf(placeholder).diskCacheStrategy(DiskCacheStrategy.DATA).dontAnimate()
    }

    // Without center crop, a positive size makes Glide decode at size by size with AT_LEAST
    // downsampling. The default of -1 keeps the normal decode size.
    if (!centerCrop && size > 0) {
        options = options.downsample(DownsampleStrategy.AT_LEAST).override(size)
    }

    if (signature) {
        options = options.signature(MediaStoreSignature("", File(url).lastModified(), 0))
    }

    if (!StudioLib.isActivityGone(context as Activity)) {
        val target = object : SimpleTarget<Drawable>() {
            override fun onLoadFailed(errorDrawable: Drawable?) {
                // A failed load reports the placeholder resource as a drawable, so the callback
                // receives an image on failure too.
                onLoadingFinished(resources.getDrawable(placeholder))
                // Release this target once the placeholder has been reported
                Handler(Looper.getMainLooper()).post {
                    Glide.with(this@loadImageWithCallback).clear(this)
                }
            }

            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                onLoadingFinished(resource)
            }
        }
        // The result goes to the callback target rather than into the view, so the caller decides
        // what to display.
        Glide.with(this).load(url).apply(options).into(target)
    }
}

fun ImageView.loadImageDimensions(
    url: String,
    placeholder: Int,
    signature: Boolean = false,
    scaleTypeCenter: Boolean = true,
    circleCrop: Boolean = false,
    onLoadingFinished: (Int, Int) -> Unit = { w, h -> }
) {
    // dontTransform stops Glide from adding a scale-type crop, so the reported size is not cut
    // down to the view's shape.
    var options = RequestOptions.placeholderOf(placeholder).diskCacheStrategy(DiskCacheStrategy.DATA)
        .dontTransform()
        .dontAnimate()

    if (signature) {
        // Document URIs have no file timestamp, so their byte length serves as the signature. An
        // unreadable URI yields 0.
        val value = if (FileIOTools.isDocumentFileUri(context, Uri.parse(url))) {
            DocumentFile.fromSingleUri(context, Uri.parse(url))?.length() ?: 0L
        } else
            File(url).lastModified()

        options = options.signature(MediaStoreSignature("", value, 0))
    }

    // The early return comes after the signature work but before the view is touched, so a gone
    // context leaves scaleType unchanged and fires no callback.
    if (StudioLib.isContextGone(context)) return

    if (scaleTypeCenter) {
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    var transformation = Glide.with(this).load(url).apply(options)

    if (circleCrop) {
        transformation = transformation.transform(CircleCropTransformation())
    }

    transformation.listener(
        object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean
            ): Boolean {
                val placeholderDrawable = resources.getDrawable(placeholder)
                // On failure the placeholder's intrinsic size is reported. A drawable without one,
                // such as a color, gives -1 for each.
                onLoadingFinished(placeholderDrawable.intrinsicWidth, placeholderDrawable.intrinsicHeight)
                return false
            }

            override fun onResourceReady(
                resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean
            ): Boolean {
                // The size is taken from the drawable as decoded, which Glide may have downsampled
                // toward the view's size.
                onLoadingFinished(resource.intrinsicWidth, resource.intrinsicHeight)
                return false
            }
        }
    ).into(this)
}
