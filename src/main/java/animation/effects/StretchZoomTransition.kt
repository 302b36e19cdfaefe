/*
 * Draws the part of the bitmap under the target rectangle, stretched into a destination rect whose
 * size follows a two-segment linear curve of progress. Each draw picks the segment, converts the
 * height factor into a pixel height and a width change, then fills the shared dstRect centred on
 * the original rect. The singleton keeps that one RectF between calls.
 */
package animation.effects

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.animation.AnimationEffect

/**
 * Сначала высота увеличивается вдвое (к 30% анимации),
 * ширина меняется пропорционально высоте.
 * После этого оба размера уменьшаются до нуля.
 */
object StretchZoomTransition : AnimationEffect {
    /**
     * Evaluates the straight line through (x0, y0) and (x1, y1) at x. The two x values must
     * differ, or the slope divides by zero.
     */
    private fun interpolate(x0: Float, x1: Float, y0: Float, y1: Float, x: Float): Float {
        val dx = x1 - x0
        val dy = y1 - y0
        val slope = dy / dx

        return slope * (x - x0) + y0
    }

    override fun getLabel(context: Context): String {
        return context.getString(R.string.stretchZoomLabel)
    }

    /**
     * A single instance is reused by every draw call, so each call overwrites the previous bounds.
     */
    private val dstRect = RectF()

    override fun draw(
        animationBitmap: Bitmap,
        animationProgress: Float,
        canvas: Canvas,
        rectF: RectF,
        paint: Paint?
    ) {
        // Example: progress 0.15 gives a factor of 1.5. Progress 0.65 gives a slope of -2/0.7 ≈
        // -2.857, and ≈ -2.857 × 0.35 + 2 = 1.0. Progress 1 gives 0.
        val heightFactor = if (animationProgress <= 0.3f) {
            interpolate(0f, 0.3f, 1f, 2f, animationProgress)
        } else {
            interpolate(0.3f, 1f, 2f, 0f, animationProgress)
        }
        val bitmapHeight = (rectF.height() * heightFactor).toInt().toFloat()
        // This holds the width change, not the width. For a 200×100 rect at factor 1.5: height
        // 150, scaled width 300, change 100, deltaHeight 50. So dstRect grows by 50 on each side
        // and by 25 above and below.
        val bitmapWidth = (rectF.width() / rectF.height() * bitmapHeight).toInt() - rectF.width()
        val deltaHeight = bitmapHeight - rectF.height()
        // At progress zero nothing is drawn.
        if (animationProgress == 0f) return

        dstRect.set(
            rectF.left - bitmapWidth / 2,
            rectF.top - deltaHeight / 2,
            rectF.right + bitmapWidth / 2,
            rectF.bottom + deltaHeight / 2
        )

        // The source region is rectF rounded outward to whole pixels.
        val srcRect = Rect()
        rectF.roundOut(srcRect)

        canvas.drawBitmap(animationBitmap, srcRect, dstRect, paint)
    }

    fun maxDuration(): Int {
        return 1800
    }

    fun minDuration(): Int {
        return 100
    }

    override fun getDuration(): Int {
        return (maxDuration() + minDuration()) / 2
    }
}
