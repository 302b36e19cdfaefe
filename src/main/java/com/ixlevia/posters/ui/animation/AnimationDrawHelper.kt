package com.ixlevia.posters.ui.animation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

object AnimationDrawHelper {
    /**
     * Draws the mask with the effect's own motion and the given paint, so the mask follows the
     * content it cuts.
     */
    fun drawWithMask(effect: AnimationEffect, mask: Bitmap, progress: Float, canvas: Canvas, boundingBox: RectF, paint: Paint) {
        effect.draw(mask, progress, canvas, boundingBox, paint)
    }
}
