/*
 * Draws the animation bitmap sliding upward by its own height as progress rises, and gives its
 * label and a fixed duration. The canvas is saved before the translate and restored after the
 * draw, which keeps the offset local to this call.
 */
package animation.effects

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.animation.AnimationEffect

object SlideUpTransition : AnimationEffect {
    private val defaultPaint = Paint()

    override fun getLabel(context: Context): String {
        return context.getString(R.string.slideUpLabel)
    }

    override fun draw(
        animationBitmap: Bitmap,
        animationProgress: Float,
        canvas: Canvas,
        rectF: RectF,
        paint: Paint?
    ) {
        canvas.save()
        // The negative y moves the bitmap up. For example, a 300-high bitmap at progress 0.5 moves
        // up 150 px, and at progress 1 it moves up a full height.
        canvas.translate(0f, -animationProgress * animationBitmap.height)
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
