/*
 * Renders style previews into ImageViews off the main thread, using the FontPagerAdapter members
 * it inherits. renderBackground can pre-render the current style into styleBitmap. loadImage then
 * either shows a cached bitmap, queues a PreviewRenderTask on the executor, or schedules a delayed
 * repost when a render for that view id is still pending. Each task copies the shared background
 * (or builds a chessboard or solid one), draws the view's tagged StyleBase over it, caches the
 * result by view id and posts it. The main-looper handler installed in init then sets the bitmap
 * on the view.
 */
package com.ixlevia.posters.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import com.ixlevia.photostudio.utils.FontPagerAdapter
import com.ixlevia.posters.R
import com.ixlevia.posters.data.style.StyleBase
import java.lang.ref.WeakReference
import animation.AnimationLayer

class StylePreviewLoader : FontPagerAdapter() {
    private val paint: Paint
    var style: StyleBase? = null
    /**
     * Width over height of a preview. It must be positive before rendering, since the default 0
     * gives a zero width and Bitmap.createBitmap throws.
     */
    var scale: Float = 0f
    /**
     * Consulted only when there is no styleBitmap: true draws the chessboard drawable, false fills
     * with backgroundColor.
     */
    var chessboard: Boolean = false
    val backgroundColor: Int = resources.getColor(R.color.background)
    /**
     * When false, loadImage leaves the view's current image in place while a render is queued.
     */
    var showPlaceholder: Boolean = true
    var mode: Int = 1

    /**
     * Written by renderBackground and read by worker tasks; volatile makes a new background
     * visible to tasks that start afterwards.
     */
    @Volatile
    private var styleBitmap: Bitmap? = null

    init {
        paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        instance = this
        // Bound to the main looper so view updates happen on the UI thread. message.obj must be an
        // ImageView, and arg1 and arg2 are handed to listener unchanged.
        handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(message: Message) {
                val imageView = message.obj as ImageView
                val bitmap = bitmaps[imageView.id]
                imageView.scaleType = ImageView.ScaleType.CENTER
                // With no cached bitmap for the view id, the placeholder is shown instead.
                imageView.setImageBitmap(bitmap ?: placeholder)
                listener?.onIntPair(message.arg1, message.arg2)
            }
        }
    }

    /**
     * Needs to run again after style, scale or size change. A null style clears styleBitmap, so
     * tasks fall back to the chessboard or plain fill.
     */
    fun renderBackground() {
        val currentStyle = style
        if (currentStyle == null) {
            styleBitmap = null
            return
        }
        val currentScale = scale
        val width: Int
        val height: Int
        // A scale above 1 fixes the width at size, otherwise the height is fixed. For example,
        // size 300 with scale 1.5 gives 300x200, and scale 0.5 gives 150x300.
        if (currentScale > 1f) {
            width = size
            height = (width / currentScale).toInt()
        } else {
            height = size
            width = (height * currentScale).toInt()
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val renderer = PosterBuilder(
            listOf(AnimationLayer(listOf(currentStyle))),
            width,
            height,
            null,
            false,
            false,
            false,
            false,
        )
        renderer.drawPage(bitmap, false)
        styleBitmap = bitmap
    }

    override fun loadImage(imageView: ImageView, position: Int, src: Bitmap?, update: Boolean) {
        val viewId = imageView.id
        // Separator views never get a preview.
        if (viewId == R.id.separator_layout) return
        val cachedBitmap = bitmaps[viewId]
        if (cachedBitmap != null) {
            imageView.scaleType = ImageView.ScaleType.CENTER
            imageView.setImageBitmap(cachedBitmap)
            return
        }
        // A render for this view id is already running, so instead of a second render one repost
        // is scheduled 200 ms later. The retrying set stops further calls from stacking more
        // reposts.
        if (pending.contains(viewId)) {
            if (!retrying.contains(viewId)) {
                retrying.add(viewId)
                handler.postDelayed({
                    postBitmap(imageView, viewId, position)
                    retrying.remove(viewId)
                }, 200L)
            }
            return
        }
        // The view is marked pending before its task is queued, so calls arriving in the meantime
        // take the retry branch above.
        pending.add(viewId)
        imageView.scaleType = ImageView.ScaleType.CENTER
        if (showPlaceholder) {
            imageView.setImageBitmap(placeholder)
        }
        executor.execute(createRenderTask(imageView, position, null))
    }

    protected open fun createRenderTask(imageView: ImageView, position: Int, src: Bitmap?): Runnable =
        PreviewRenderTask(imageView, position)

    private inner class PreviewRenderTask(
        imageView: ImageView,
        private val position: Int,
    ) : Runnable {
        private val viewId = imageView.id
        // Held weakly so a queued task does not keep a recycled or destroyed view alive; it is
        // cleared in finally.
        private var viewRef: WeakReference<ImageView>? = WeakReference(imageView)

        override fun run() {
            try {
                val width: Int
                val height: Int
                val currentScale = scale
                // Uses the same sizing as renderBackground, so the copied background matches the
                // renderer's size as long as size and scale have not changed.
                if (currentScale > 1f) {
                    width = size
                    height = (size / currentScale).toInt()
                } else {
                    height = size
                    width = (size * currentScale).toInt()
                }
                val baseBitmap = styleBitmap
                val bitmap: Bitmap = if (baseBitmap != null) {
                    // Copied as a mutable bitmap because styleBitmap is shared by all tasks;
                    // drawing on it directly would pile every preview onto one bitmap.
                    baseBitmap.copy(Bitmap.Config.ARGB_8888, true)
                } else if (chessboard) {
                    val drawable = ResourcesCompat.getDrawable(resources, R.drawable.chessboard, null)
                    drawable?.setBounds(0, 0, width, height)
                    val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    drawable?.draw(Canvas(result))
                    result
                } else {
                    val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    result.eraseColor(backgroundColor)
                    result
                }

                val imageView = viewRef!!.get()
                if (imageView != null) {
                    // The view's tag must hold the StyleBase to preview. A view collected in the
                    // meantime is skipped and nothing is cached.
                    val cookie = imageView.tag as StyleBase
                    val renderer = PosterBuilder(
                        listOf(AnimationLayer(listOf(cookie))),
                        width,
                        height,
                        null,
                        false,
                        false,
                        false,
                        false,
                    )
                    renderer.drawPage(bitmap, false)
                    // Cached before posting so the handler finds the bitmap by view id.
                    bitmaps[viewId] = bitmap
                    postBitmap(imageView, viewId, position)
                }
            } catch (e: Exception) {
                // A preview that fails to render is skipped
            } finally {
                // Runs on success, on failure and for a collected view, so pending never keeps a
                // view id blocked.
                viewRef?.clear()
                viewRef = null
                pending.remove(viewId)
            }
        }
    }

    companion object {
        private var instance: StylePreviewLoader? = null
    }
}
