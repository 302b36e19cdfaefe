package com.ixlevia.posters.utils.animation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.ixlevia.posters.data.cookie.GifCookie

/**
 * This class is responsible for rendering all animated items for one frame.
 *
 * @param width Illustrations width
 * @param height Illustrations height
 * @param opaqueBackground Whether the composed frame is cleared to white instead of transparent
 */
class AnimationRenderer(
    width: Int,
    height: Int,
    private val opaqueBackground: Boolean
) {
    /**
     * Bitmap the items are composed on before it is drawn onto the target canvas.
     */
    val bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    /**
     * Animated items to render; setting them recomposes [bitmap].
     */
    var items: List<CookieAnimationRenderer> = emptyList()
        set(value) {
            // The initializer sets the backing field directly, so this setter only runs after
            // [canvas] exists.
            field = value
            // Clears the previous composition so pixels from replaced items do not remain under
            // the new ones.
            bitmap.eraseColor(if (opaqueBackground) Color.WHITE else Color.TRANSPARENT)
            if (value.isNotEmpty()) {
                value.forEach {
                    it.draw(canvas, bitmap, decoders, isFramesChanged = true, slideToNextFrame = true)
                }
            }
        }

    /** Canvas drawing into [bitmap]. */
    val canvas: Canvas = Canvas(bitmap)

    /** Decoder states handed to the items when they draw. */
    var decoders: HashMap<Int, AnimationDecoderState>? = null

    /**
     * Draws the current frame.
     *
     * @param canvas Canvas to draw the frame.
     * @param bitmap Bitmap handed to the items when they draw straight onto [canvas].
     */
    fun draw(canvas: Canvas, bitmap: Bitmap, paint: Paint) {
        if (items.isNotEmpty()) {
            // Embedded items on a transparent background draw straight onto the target canvas and
            // bypass the cached [bitmap].
            if (items.any { it.isEmbedded } && !opaqueBackground) {
                items.forEach {
                    it.draw(canvas, bitmap, decoders, isFramesChanged = true, slideToNextFrame = true)
                }
            } else {
                // Only GIF or embedded items are recomposed each frame; otherwise the composition
                // made when [items] was set is reused.
                if (items.any { it.cookie is GifCookie || it.isEmbedded }) {
                    // Cleared before recomposing so the previous frame does not show through.
                    this.bitmap.eraseColor(if (opaqueBackground) Color.WHITE else Color.TRANSPARENT)

                    items.forEach {
                        it.draw(this.canvas, this.bitmap, decoders, isFramesChanged = true, slideToNextFrame = true)
                    }
                }
                // Runs whether or not a recompose happened, so a cached composition is still
                // drawn.
                canvas.drawBitmap(this.bitmap, 0f, 0f, paint)
            }
        }
    }

    /** Frees the resources. */
    fun recycle() {
        // After this, [bitmap] and [canvas] must not be drawn to again.
        bitmap.recycle()
    }
}
