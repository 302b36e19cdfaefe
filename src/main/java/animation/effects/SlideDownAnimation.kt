/*
 * Slides a bitmap down by its own height as progress goes from 0 to 1.
 */
package animation.effects

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.animation.AnimationEffect

object SlideDownAnimation : AnimationEffect {

    private val paint = Paint()

    override fun getLabel(context: Context): String {
        return context.getString(R.string.animation_slide_down)
    }

    override fun draw(animationBitmap: Bitmap, animationProgress: Float, canvas: Canvas, rectF: RectF, paint: Paint?) {
        canvas.save()
        // At progress 0.5, a bitmap 800 pixels tall moves down 400 pixels. The save and restore
        // keep this shift away from later drawing on the canvas.
        canvas.translate(0f, animationProgress * animationBitmap.height)
        canvas.drawBitmap(animationBitmap, 0f, 0f, paint)
        canvas.restore()
    }

    fun getBaseDuration() = 1800

    fun getStepDuration() = 100

    /**
     * (1800 + 100) / 2 is 950 in integer division, the same for every effect here.
     */
    override fun getDuration() = (getBaseDuration() + getStepDuration()) / 2
}
