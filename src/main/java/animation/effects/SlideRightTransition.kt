/*
 * Draws the animation bitmap sliding right by its own width as progress rises, and gives its label
 * and a fixed duration. Each draw is wrapped in save/restore, so the shift does not leak into
 * later drawing on the same canvas.
 */
package animation.effects

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.animation.AnimationEffect

object SlideRightTransition : AnimationEffect {
    private val defaultPaint = Paint()

    override fun getLabel(context: Context): String {
        return context.getString(R.string.slideRightLabel)
    }

    override fun draw(
        animationBitmap: Bitmap,
        animationProgress: Float,
        canvas: Canvas,
        rectF: RectF,
        paint: Paint?
    ) {
        canvas.save()
        // The shift is in bitmap pixels, not rect units. For example, a 400-wide bitmap at
        // progress 0.5 moves 200 px right, and at progress 1 it moves a full width.
        canvas.translate(animationProgress * animationBitmap.width, 0f)
        canvas.drawBitmap(animationBitmap, 0f, 0f, paint)
        canvas.restore()
    }

    fun maxDuration(): Int {
        return 1800
    }

    fun minDuration(): Int {
        return 100
    }

    override fun getDuration(): Int {
        // Integer midpoint: (1800 + 100) / 2 = 950.
        return (maxDuration() + minDuration()) / 2
    }
}
