/*
 * Grows a bitmap from nothing to full size about the element's center. The duration comes from
 * remote config.
 */
package com.ixlevia.posters.ui.animation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import app.context.StudioLib
import com.ixlevia.posters.R

object ScaleInAnimation : AnimationEffect {
    override fun getLabel(context: Context): String = context.getString(R.string.ANIMATION_SCALE_IN)

    override fun draw(animationBitmap: Bitmap, animationProgress: Float, canvas: Canvas, rectF: RectF, paint: Paint?) {
        canvas.save()
        // Progress 0 scales to zero, so nothing shows; at 0.5 the bitmap draws at half size with
        // the rect's center held fixed.
        canvas.scale(animationProgress, animationProgress, rectF.centerX(), rectF.centerY())
        canvas.drawBitmap(animationBitmap, 0f, 0f, paint)
        canvas.restore()
    }

    override fun getDuration(): Int
        = StudioLib.getRemoteConfig().getInt("SCALE_IN_ANIMATION_DURATION")
}
