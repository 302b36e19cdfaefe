/*
 * Slides a bitmap horizontally until it reaches its resting position at progress 1. The duration
 * comes from remote config.
 */
package com.ixlevia.posters.ui.animation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import app.context.StudioLib
import com.ixlevia.posters.R

object MoveAnimation : AnimationEffect {
    override fun getLabel(context: Context): String = context.getString(R.string.ANIMATION_MOVE)

    // Slides in from the side of the canvas nearer to the element's center.
    override fun draw(animationBitmap: Bitmap, animationProgress: Float, canvas: Canvas, rectF: RectF, paint: Paint?) {
        // On a 1000-wide canvas with a 1000-wide bitmap, a rect from 600 to 800 gives offset 460
        // and enters from the right; a rect from 100 to 300 gives -330 and enters from the left.
        val offset = if (rectF.centerX() > canvas.width * 0.5f) {
            animationBitmap.width - 0.9f * rectF.left
        } else {
            -1.1f * rectF.right
        }
        canvas.save()
        canvas.translate(offset * (1.0f - animationProgress), 0.0f)
        canvas.drawBitmap(animationBitmap, 0f, 0f, paint)
        canvas.restore()
    }

    override fun getDuration(): Int
        = StudioLib.getRemoteConfig().getInt("MOVE_ANIMATION_DURATION")
}
