package sydatec

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.animation.AnimationEffect

/**
 * The zoom-in entry, the reverse of StretchZoomTransition: the size grows from nothing to twice
 * the height by 70% of the animation, then settles back to the bounding box.
 */
object SlideEffect : AnimationEffect {
    private val dstRect = RectF()

    override fun getLabel(context: Context): String = context.getString(R.string.animation_zoom_in)

    override fun getDuration(): Int = (1800 + 100) / 2

    override fun draw(animationBitmap: Bitmap, animationProgress: Float, canvas: Canvas, rectF: RectF, paint: Paint?) {
        if (animationProgress == 0f) return
        val factor = if (animationProgress <= 0.7f) animationProgress / 0.7f * 2f else 2f - (animationProgress - 0.7f) / 0.3f
        val dx = rectF.width() * (factor - 1f) / 2
        val dy = rectF.height() * (factor - 1f) / 2
        dstRect.set(rectF.left - dx, rectF.top - dy, rectF.right + dx, rectF.bottom + dy)
        val srcRect = Rect()
        rectF.roundOut(srcRect)
        canvas.drawBitmap(animationBitmap, srcRect, dstRect, paint)
    }
}
