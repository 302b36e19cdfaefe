/*
 * Fades a bitmap in by drawing it at the canvas origin with an alpha that rises with progress, and
 * passes mask drawing to AnimationDrawHelper with this effect as the argument.
 */
package sydatec

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.animation.AnimationDrawHelper
import com.ixlevia.posters.ui.animation.AnimationEffect

object FadeAnimation : AnimationEffect {
    val baseDuration: Int
        get() = 1800

    val extraDuration: Int
        get() = 100

    /**
     * Half of base plus extra: (1800 + 100) / 2 = 950.
     */
    override fun getDuration(): Int =
        (baseDuration + extraDuration) / 2

    private val paint = Paint()

    override fun getLabel(context: Context): String = context.getString(R.string.fadeLabel)

    override fun draw(animationBitmap: Bitmap, progress: Float, canvas: Canvas, boundingBox: RectF, mixPaint: Paint?) {
        // toInt truncates, so progress 0.5 gives alpha 127. The shared paint is changed on every
        // call.
        paint.alpha = (255 * progress).toInt()
        canvas.drawBitmap(animationBitmap, 0f, 0f, mixPaint ?: paint)
    }

    override fun drawMask(mask: Bitmap, progress: Float, canvas: Canvas, boundingBox: RectF, paint: Paint) {
        AnimationDrawHelper.drawWithMask(this, mask, progress, canvas, boundingBox, paint)
    }
}
