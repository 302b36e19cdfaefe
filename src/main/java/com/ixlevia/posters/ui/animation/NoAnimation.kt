/*
 * Draws the bitmap unchanged at the canvas origin, whatever the progress or rect, for elements
 * with no animation.
 */
package com.ixlevia.posters.ui.animation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.ixlevia.posters.R

object NoAnimation : AnimationEffect {
    override fun getLabel(context: Context): String = context.getString(R.string.ANIMATION_NO)

    override fun draw(animationBitmap: Bitmap, animationProgress: Float, canvas: Canvas, rectF: RectF, paint: Paint?) {
        canvas.drawBitmap(animationBitmap, 0f, 0f, paint)
    }

    /**
     * Fixed at zero rather than read from remote config like the other effects.
     */
    override fun getDuration(): Int
        = 0
}
