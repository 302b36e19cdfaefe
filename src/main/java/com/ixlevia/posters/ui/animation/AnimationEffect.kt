/*
 * Contract for a visual effect: a label, a default duration and drawing a bitmap into a rect at a
 * given progress. drawMask defaults to draw with the mask and the supplied paint.
 */
package com.ixlevia.posters.ui.animation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

interface AnimationEffect {
    fun getLabel(context: Context): String
    fun getDuration(): Int
    fun draw(animationBitmap: Bitmap, animationProgress: Float, canvas: Canvas, rectF: RectF, paint: Paint? = null)
    fun drawMask(mask: Bitmap, animationProgress: Float, canvas: Canvas, rectF: RectF, paint: Paint) {
        draw(mask, animationProgress, canvas, rectF, paint)
    }
}
