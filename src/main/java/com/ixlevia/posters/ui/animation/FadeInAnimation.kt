/*
 * Fades a bitmap in by raising its alpha with progress, drawing it at the canvas origin.
 */
package com.ixlevia.posters.ui.animation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import app.context.StudioLib
import com.ixlevia.posters.R

object FadeInAnimation : AnimationEffect {
    private val paint = Paint()

    override fun getLabel(context: Context): String = context.getString(R.string.ANIMATION_FADE_IN)

    override fun draw(animationBitmap: Bitmap, animationProgress: Float, canvas: Canvas, rectF: RectF, paint: Paint?) {
        // Progress 0.5 gives alpha 127; this alpha applies only when the caller passes no paint,
        // because a supplied paint is used as it is.
        this.paint.alpha = (animationProgress * 255).toInt()
        val p = paint ?: this.paint
        canvas.drawBitmap(animationBitmap, 0f, 0f, p)
    }

    override fun getDuration(): Int
        = StudioLib.getRemoteConfig().getInt("FADE_IN_ANIMATION_DURATION")
}
