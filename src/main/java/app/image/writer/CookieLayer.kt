/*
 * Turns one poster element into a drawable layer. On construction it works out a padded, rotated
 * bounding rectangle in source-bitmap pixels. From that it keeps a crop of the source bitmap, a
 * full copy, or nothing for GIFs. drawFrame either blits the kept bitmap or passes GIFs and videos
 * to PosterBuilder. The duration methods convert the animation's millisecond timings into frame
 * counts at a given frame rate.
 */
package app.image.writer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import animation.AnimationLayer
import app.texture.control.TransformUtils
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.photostudio.utils.HackBitmapFactory
import com.ixlevia.posters.data.cookie.GifCookie
import com.ixlevia.posters.data.cookie.PhotoCookie
import com.ixlevia.posters.data.cookie.TextCookie
import com.ixlevia.posters.data.style.AnimatedStyle
import com.ixlevia.posters.data.style.StyleBase
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.ui.animation.AnimationType
import com.ixlevia.posters.ui.animation.PhotoAnimation
import com.ixlevia.posters.utils.PosterBuilder
import kotlin.math.roundToInt

class CookieLayer(val cookie: StyleBase, srcBitmap: Bitmap) {
    val bounds = computeBounds(srcBitmap.width, srcBitmap.height)

    /**
     * Only true when an AnimatedStyle carries an animation whose type is not NONE; other cookies
     * get a default Animation and order 0.
     */
    val hasAnimation = (cookie as? AnimatedStyle)?.animation.let { it != null && it.type != AnimationType.NONE }
    val animation = (cookie as? AnimatedStyle)?.animation ?: Animation()
    val order = (cookie as? AnimatedStyle)?.animation?.order ?: 0

    /**
     * Only a PhotoCookie whose PhotoAnimation has at least one extra photo counts here, and that
     * changes the frame arithmetic in animationDuration.
     */
    val hasAnimationFrames = cookie is PhotoCookie && ((cookie.animation as? PhotoAnimation)?.animationPhotos ?: emptyList()).isNotEmpty()

    val video = AnimationLayer(listOf(cookie)).isVideo

    /**
     * The offset matters only when updateBitmap crops, so these conditions must stay in step with
     * the copy branch there; in video or shadow cases the full image is kept and drawn at the
     * origin.
     */
    private val offsetX = if (!video && !(cookie is PhotoCookie && cookie.shadowSize != 0) && !(cookie is SvgCookies && cookie.hasShadow)) bounds.left.roundToInt() else 0
    private val offsetY = if (!video && !(cookie is PhotoCookie && cookie.shadowSize != 0) && !(cookie is SvgCookies && cookie.hasShadow)) bounds.top.roundToInt() else 0

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /**
     * Properties initialise in declaration order, so bounds and the offsets already exist when
     * init calls updateBitmap.
     */
    var ready: Boolean = false

    var bitmap: Bitmap? = null
        private set

    init {
        updateBitmap(srcBitmap)
    }

    private fun drawBitmap(canvas: Canvas) {
        bitmap?.let {
            canvas.drawBitmap(it, offsetX.toFloat(), offsetY.toFloat(), paint)
        }
    }

    fun drawFrame(
        canvas: Canvas,
        resultBitmap: Bitmap,
        decoders: HashMap<Int, DecoderEntry>? = null,
        drawVideo: Boolean = false,
        clearMode: Boolean = false,
        videoPreviewTime: Long = 0L
    ) {
        // The cached crop is used unless the cookie is a GIF, or is a video and the caller asks
        // for video frames.
        if (cookie !is GifCookie && (!video || !drawVideo)) {
            drawBitmap(canvas)
            return
        }

        // GIFs and videos are rendered frame by frame through the page renderer
        PosterBuilder.drawAnimationLayer(
            resultBitmap,
            AnimationLayer( listOf(cookie), ),
            resultBitmap.width,
            resultBitmap.height,
            false,
            decoders,
            clearMode,
            videoPreviewTime
        )
    }

    private fun computeBounds(width: Int, height: Int): RectF {
        val w = width.toFloat()
        val h = height.toFloat()

        val rect = RectF(0f, 0f, w, h)
        val m = Matrix()

        val angle = when (cookie) {
            is TextCookie -> {
                // Text position and size are fractions of the bitmap, e.g. textLeft 0.1 on a 1000
                // px width gives left 100.
                rect.left = cookie.textLeft.toFloat() * w
                rect.top = cookie.textTop.toFloat() * h
                rect.right = rect.left + cookie.textWidth.toFloat() * w
                rect.bottom = rect.top + cookie.textHeight.toFloat() * h
                cookie.angle
            }
            is SvgCookies -> {
                rect.set(TransformUtils.calculateBounds(cookie, width, height, cookie.x, cookie.y))
                cookie.angle
            }
            is PhotoCookie -> {
                // dstRectF is normalised like the text fields and is scaled to pixels the same
                // way.
                rect.left = cookie.dstRectF.left * w
                rect.top = cookie.dstRectF.top * h
                rect.right = cookie.dstRectF.right * w
                rect.bottom = cookie.dstRectF.bottom * h
                cookie.rotateAngle
            }
            is GifCookie -> {
                rect.left = cookie.rect.left * w
                rect.top = cookie.rect.top * h
                rect.right = cookie.rect.right * w
                rect.bottom = cookie.rect.bottom * h
                cookie.angle
            }
            else -> 0f
        }

        // Enlarge the area around the element before applying its rotation
        when (cookie) {
            is TextCookie -> m.postScale(1.4f, 1.6f, rect.centerX(), rect.centerY())
            else -> m.postScale(1.2f, 1.2f, rect.centerX(), rect.centerY())
        }
        // Scale first and rotate about the same centre, so mapRect yields the axis-aligned box of
        // the rotated, padded rect; a 100 px square scaled to 120 and turned 45° grows to about
        // 170 px.
        m.postRotate(angle, rect.centerX(), rect.centerY())
        m.mapRect(rect)

        // When the two overlap, intersect clips rect to the bitmap in place; otherwise it returns
        // false and leaves rect unchanged.
        val intersect = rect.intersect(0f, 0f, w, h)

        // An empty or off-bitmap result falls back to the whole bitmap, so the crop below is never
        // empty.
        if (rect.width() <= 0f || rect.height() <= 0f || !intersect) {
            rect.left = 0f
            rect.top = 0f
            rect.right = w
            rect.bottom = h
        }

        return rect
    }

    fun updateBitmap(srcBitmap: Bitmap) {
        // Any previous bitmap is released before a new one is assigned.
        releaseBitmap()

        bitmap = when {
            cookie is GifCookie -> {
                null
            }
            video || (cookie is PhotoCookie && cookie.shadowSize != 0) || (cookie is SvgCookies && cookie.hasShadow) -> {
                srcBitmap.copy(Bitmap.Config.ARGB_8888, false)
            }
            else -> {
                // This clamps the crop to the source: with a 1000 px width, offsetX 900 and a
                // bounds width of 150, the crop is 100 px wide.
                val min = minOf(srcBitmap.width - offsetX, bounds.width().roundToInt())
                val min1 = minOf(srcBitmap.height - offsetY, bounds.height().roundToInt())
                Bitmap.createBitmap(srcBitmap, offsetX, offsetY, min, min1)
            }
        }
    }

    fun animationDuration(frameRate: Int): Int {
        var actualRate = frameRate
        if (hasAnimationFrames) {
            val photoAnimation = (cookie as PhotoCookie).animation as PhotoAnimation
            // Each extra photo adds frames; at 30 fps with 2 photos the rate becomes 2 * 30 * 3 =
            // 180.
            actualRate = 2 * actualRate * (photoAnimation.animationPhotos.size + 1)
        }
        // The duration is in milliseconds, so 30 fps over 2000 ms gives 60 frames.
        return (actualRate * animation.duration / 1000f).toInt()
    }

    fun totalDuration(frameRate: Int): Int {
        return if (animation.type != AnimationType.NONE) {
            animationDuration(frameRate) + transitionDuration(frameRate)
        } else {
            0
        }
    }

    fun transitionDuration(frameRate: Int): Int {
        val t = when (cookie) {
            is GifCookie -> {
                (frameRate * (cookie.duration * cookie.durationMultiplier - animation.duration)).toFloat()
            }
            else -> {
                // A zero-length animation has no transition, whatever nextAnimationDelay holds.
                if (animation.duration == 0) return 0
                (frameRate * animation.nextAnimationDelay).toFloat()
            }
        }
        // For example, 30 fps with a 500 ms delay gives 15 frames.
        return (t / 1000f).toInt()
    }

    fun releaseBitmap() {
        HackBitmapFactory.free(bitmap)
    }
}
