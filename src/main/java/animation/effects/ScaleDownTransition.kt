/*
 * Draws the animation bitmap shrinking toward the centre of the target rectangle as progress
 * rises, and gives its label and a fixed duration.
 */
package animation.effects

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.animation.AnimationEffect

object ScaleDownTransition : AnimationEffect {

    override fun getLabel(context: Context): String {
        return context.getString(R.string.scaleDownLabel)
    }

    override fun draw(
        animationBitmap: Bitmap,
        animationProgress: Float,
        canvas: Canvas,
        rectF: RectF,
        paint: Paint?
    ) {
        canvas.save()
        // Scale falls linearly from full size to nothing. For example, progress 0.25 gives 0.75,
        // and progress 1 gives 0, so nothing is visible at the end. The pivot is the rect's
        // centre, but the bitmap is drawn at the canvas origin.
        val scale = 1f - animationProgress
        canvas.scale(scale, scale, rectF.centerX(), rectF.centerY())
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
        // Integer midpoint of the two limits: (1800 + 100) / 2 = 950.
        return (maxDuration() + minDuration()) / 2
    }
}
