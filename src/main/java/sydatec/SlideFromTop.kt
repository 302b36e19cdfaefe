/*
 * Slides a bitmap down into place by shifting the canvas up by the unrevealed share of the bitmap
 * height, then drawing at the origin. Mask drawing goes to AnimationDrawHelper.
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

object SlideFromTop : AnimationEffect {
    val baseDuration: Int
        get() = 1800

    val extraDuration: Int
        get() = 100

    /**
     * (1800 + 100) / 2 = 950.
     */
    override fun getDuration(): Int =
        (baseDuration + extraDuration) / 2

    private val paint = Paint()

    override fun getLabel(context: Context): String = context.getString(R.string.slideFromTopLabel)

    override fun draw(animationBitmap: Bitmap, progress: Float, canvas: Canvas, boundingBox: RectF, paint: Paint?) {
        // save and restore keep the translation from affecting later drawing on the same canvas.
        canvas.save()
        // Height 400 at progress 0.5 shifts the bitmap up 200. At progress 1 the shift is 0.
        canvas.translate(0f, -animationBitmap.height * (1f - progress))
        canvas.drawBitmap(animationBitmap, 0f, 0f, paint)
        canvas.restore()
    }

    override fun drawMask(mask: Bitmap, progress: Float, canvas: Canvas, boundingBox: RectF, paint: Paint) {
        AnimationDrawHelper.drawWithMask(this, mask, progress, canvas, boundingBox, paint)
    }
}
