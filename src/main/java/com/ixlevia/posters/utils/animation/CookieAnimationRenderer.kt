/*
 * Keeps one cookie's part of a rendered bitmap and draws it for animation frames. It also turns
 * the cookie's millisecond timings into frame counts. The constructor computes padded, rotated
 * bounds clipped to the source bitmap. It then decides whether to crop the cache to those bounds
 * or keep a full copy, and finally fills the cache. draw either hands the cookie to
 * PosterBuilder.drawLayers or blits the cache at the crop offset. The ready flag is only changed
 * through setReady.
 */
package com.ixlevia.posters.utils.animation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import app.posters.animation.AnimationHolder
import app.posters.animation.Cookie
import app.posters.render.AnimationListWrapper
import app.posters.render.isEmbeddedCookie
import app.velnonor.GeometryUtils
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.posters.data.cookie.GifCookie
import com.ixlevia.posters.data.cookie.PhotoCookie
import com.ixlevia.posters.data.cookie.TextCookie
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.ui.animation.AnimationType
import com.ixlevia.posters.ui.animation.PhotoAnimation
import com.ixlevia.posters.utils.PosterBuilder
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Holds the bitmap region of a single cookie together with its animation
 * settings and draws it onto a canvas.
 *
 * GIF cookies and embedded cookies (when requested) are drawn through
 * [PosterBuilder]; all others draw the cached bitmap region.
 */
class CookieAnimationRenderer(
    val cookie: Cookie,
    srcBitmap: Bitmap
) {
    val bounds: RectF
    /**
     * Stays null for GIF cookies, which are drawn through PosterBuilder instead.
     */
    private var cachedBitmap: Bitmap? = null
    private var ready = false
    private val offsetX: Int
    private val offsetY: Int
    private val paint: Paint

    val animation: Animation
    val startOffset: Int
    val isAnimated: Boolean
    val isEmbedded: Boolean
    val isPhotoAnimated: Boolean

    init {
        bounds = computeBounds(srcBitmap.width, srcBitmap.height)
        val holder = cookie as? AnimationHolder
        val anim = holder?.animation
        // A cookie whose animation type is NONE counts as not animated.
        isAnimated = anim != null && anim.type != AnimationType.NONE
        // A default Animation stands in when there is none, so the frame-count methods still have
        // durations to read.
        animation = anim ?: Animation()
        startOffset = anim?.startOffset ?: 0

        isPhotoAnimated = cookie is PhotoCookie &&
                ((cookie.animation as? PhotoAnimation)?.photos?.isNotEmpty() == true)

        isEmbedded = isEmbeddedCookie(cookie)

        // Embedded cookies, saturated photos and shadowed SVGs keep a full copy of the source
        // drawn at the origin. All others are cropped to bounds and drawn at the crop's top-left
        // corner.
        val needsOffset = !isEmbedded &&
                !(cookie is PhotoCookie && cookie.saturation != 0) &&
                !(cookie is SvgCookies && cookie.hasShadow())

        offsetX = if (needsOffset) bounds.left.roundToInt() else 0
        offsetY = if (needsOffset) bounds.top.roundToInt() else 0

        paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // This must come last, because the crop in updateBitmap reads offsetX, offsetY and bounds.
        updateBitmap(srcBitmap)
    }

    private fun drawCachedBitmap(canvas: Canvas) {
        cachedBitmap?.let {
            // Drawing at the crop offset puts the cropped region back where it was in the source
            // bitmap.
            canvas.drawBitmap(it, offsetX.toFloat(), offsetY.toFloat(), paint)
        }
    }

    fun draw(
        canvas: Canvas,
        resultBitmap: Bitmap,
        gifDecoderStates: HashMap<Int, AnimationDecoderState>? = null,
        drawBackgroundGifFrame: Boolean = false,
        isEmbeddedCanvas: Boolean = false,
        time: Long = 0L
    ) {
        // GIF cookies, and embedded cookies when the background GIF frame is requested, are
        // redrawn into resultBitmap on each call rather than taken from the cache.
        if (cookie is GifCookie || (isEmbedded && drawBackgroundGifFrame)) {
            PosterBuilder.drawLayers(
                resultBitmap,
                AnimationListWrapper(listOf(cookie)),
                resultBitmap.width,
                resultBitmap.height,
                forConstructor = false,
                gifDecoderStates = gifDecoderStates,
                isEmbeddedCanvas = isEmbeddedCanvas,
                time = time
            )
        } else {
            drawCachedBitmap(canvas)
        }
    }

    fun isReady() = ready

    /** Number of frames of the animation itself at the given [fps]. */
    fun getAnimationDuration(fps: Int): Int {
        var framesCount = fps
        if (isPhotoAnimated) {
            val animation = (cookie as PhotoCookie).animation as PhotoAnimation
            // Photo animations get 2·(photos+1) times as many frames. For example, at 30 fps with
            // 2 photos that is 180. With a 500 ms duration, the result is 180·500/1000 = 90
            // frames.
            framesCount *= 2 * (animation.photos.size + 1)
        }
        return (framesCount * animation.duration / 1000f).toInt()
    }

    /** Total number of frames (animation + offset) at the given [fps]. */
    fun getTotalDuration(fps: Int): Int {
        return getAnimationDuration(fps) + getOffsetDuration(fps)
    }

    /** Number of frames following the animation at the given [fps]. */
    fun getOffsetDuration(fps: Int): Int {
        val offset = if (cookie is GifCookie) {
            // For a GIF, the tail is layer·scale minus the animation duration. For example, 30 fps
            // with layer·scale 3000 and duration 1000 gives 60 frames.
            fps * (cookie.layer * cookie.scale - animation.duration) / 1000f
        } else {
            // For example, 30 fps with an endOffset of 500 gives 15 frames.
            fps * animation.endOffset / 1000f
        }
        // Truncates toward zero, so partial frames are dropped.
        return offset.toInt()
    }

    private fun computeBounds(width: Int, height: Int): RectF {
        val w = width.toFloat()
        val h = height.toFloat()
        val rect = RectF(0f, 0f, w, h)

        val rotation: Float
        val matrix = Matrix()

        // Text, photo and GIF geometry is stored as fractions of the bitmap size and scaled by w
        // and h here. SVG bounds come from GeometryUtils.
        when (cookie) {
            is TextCookie -> {
                rect.left = cookie.textLeft.toFloat() * w
                rect.top = cookie.textTop.toFloat() * h
                rect.right = rect.left + cookie.textWidth.toFloat() * w
                rect.bottom = rect.top + cookie.textHeight.toFloat() * h
                rotation = cookie.angle
            }

            is SvgCookies -> {
                rect.set(
                    GeometryUtils.getBoundsForCookies(
                        cookie, width, height, cookie.getX(), cookie.getY()
                    )
                )
                rotation = cookie.angle
            }

            is PhotoCookie -> {
                rect.left = cookie.dstRectF.left * w
                rect.top = cookie.dstRectF.top * h
                rect.right = cookie.dstRectF.right * w
                rect.bottom = cookie.dstRectF.bottom * h
                rotation = cookie.photoOffset
            }

            is GifCookie -> {
                rect.left = cookie.rect.left * w
                rect.top = cookie.rect.top * h
                rect.right = cookie.rect.right * w
                rect.bottom = cookie.rect.bottom * h
                rotation = cookie.rotation
            }

            else -> rotation = 0f
        }

        if (cookie is TextCookie) {
            // The rect is padded around its center: 1.4×1.6 for text and 1.2 for the rest. For
            // example, a 100×100 photo rect at 0..100 becomes -10..110 before rotation.
            matrix.postScale(1.4f, 1.6f, rect.centerX(), rect.centerY())
        } else {
            matrix.postScale(1.2f, 1.2f, rect.centerX(), rect.centerY())
        }
        matrix.postRotate(rotation, rect.centerX(), rect.centerY())
        // mapRect replaces the rect with the axis-aligned box that encloses the rotated rect.
        matrix.mapRect(rect)

        // RectF.intersect only clips the rect when it overlaps the bitmap, and leaves it unchanged
        // otherwise.
        val intersectResult = rect.intersect(0f, 0f, w, h)
        // If the rect is empty or lies outside the bitmap, the bounds fall back to the whole
        // bitmap.
        if (rect.width() <= 0f || rect.height() <= 0f || !intersectResult) {
            rect.top = 0f; rect.left = rect.top
            rect.right = w; rect.bottom = h
        }
        return rect
    }

    fun updateBitmap(srcBitmap: Bitmap) {
        // The previous cache is recycled before it is replaced.
        recycleBitmap()
        cachedBitmap = when {
            cookie is GifCookie -> null
            isEmbedded || (cookie is PhotoCookie && cookie.saturation != 0) ||
                    (cookie is SvgCookies && cookie.hasShadow()) -> {
                // An immutable ARGB_8888 copy of the whole source.
                srcBitmap.copy(Bitmap.Config.ARGB_8888, false)
            }
            else -> {
                // The crop is limited to what remains of the source past the offset. For example,
                // with width 1000, offsetX 900 and a bounds width of 150, the crop is 100 wide.
                val width = min(srcBitmap.width - offsetX, bounds.width().roundToInt())
                val height = min(srcBitmap.height - offsetY, bounds.height().roundToInt())
                Bitmap.createBitmap(srcBitmap, offsetX, offsetY, width, height)
            }
        }
    }

    fun getCachedBitmap() = cachedBitmap

    fun recycleBitmap() {
        cachedBitmap?.recycle()
    }

    fun setReady(ready: Boolean) {
        this.ready = ready
    }
}
