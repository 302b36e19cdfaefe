/*
 * Fades a bitmap out by lowering the alpha of a shared paint as progress goes from 0 to 1.
 */
package animation.effects

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.animation.AnimationEffect

object AlphaFadeAnimation : AnimationEffect {

    private val alphaPaint = Paint()

    override fun getLabel(context: Context) = context.getString(R.string.animation_alpha)

    override fun draw(animationBitmap: Bitmap, animationProgress: Float, canvas: Canvas, rectF: RectF, paint: Paint?) {
        // Alpha falls from 255 at progress 0 to 0 at progress 1, so progress 0.5 gives 127.
        alphaPaint.alpha = ((1f - animationProgress) * 0xff).toInt()
        // A paint passed in is used as it is, so the fade only happens when paint is null.
        canvas.drawBitmap(animationBitmap, 0f, 0f, paint ?: alphaPaint)
    }

    fun getBaseDuration() = 1800

    fun getStepDuration() = 100

    override fun getDuration() = (getBaseDuration() + getStepDuration()) / 2
}
