/*
 * Reveals a bitmap as a venetian blind of bands, each a tenth of the element's height. The
 * duration is read from remote config.
 */
package com.ixlevia.posters.ui.animation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import app.context.StudioLib
import com.ixlevia.posters.R

object BlindAnimation : AnimationEffect {

    private val rect = Rect()

    override fun getLabel(context: Context): String = context.getString(R.string.ANIMATION_BLIND)

    // Draws the bitmap as horizontal strips, each one revealed upwards as the progress grows.
    override fun draw(animationBitmap: Bitmap, animationProgress: Float, canvas: Canvas, rectF: RectF, paint: Paint?) {
        val animationHeight = (rectF.height() / 10).toInt()
        // For a 200-pixel-high rect each band is 20 pixels; at progress 0.25 the source and target
        // rect span rows 15 to 20, and each pass moves the rect down one band.
        rect.set(0, ((1.0f - animationProgress) * animationHeight).toInt(), canvas.width, animationHeight)
        // Strips start at row 0 of the bitmap and repeat once for each whole band of its height,
        // so a 400-pixel bitmap gets 20 strips.
        val n = (animationBitmap.height / animationHeight)
        for (i in 0 until n) {
            canvas.drawBitmap(animationBitmap, rect, rect, paint)
            rect.offset(0, animationHeight)
        }
    }

    /**
     * The mask is drawn whole, ignoring progress.
     */
    override fun drawMask(mask: Bitmap, animationProgress: Float, canvas: Canvas, rectF: RectF, paint: Paint) {
        canvas.drawBitmap(mask, 0f, 0f, paint)
    }

    override fun getDuration(): Int
        = StudioLib.getRemoteConfig().getInt("BLIND_ANIMATION_DURATION")
}
