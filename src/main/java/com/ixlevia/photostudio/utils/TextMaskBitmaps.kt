/*
 * Renders a text mask as a square bitmap with the mask's default text in black, centered on white.
 * The side is the screen's shorter dimension, fixed when the object is initialized, and the text
 * size is that side minus ten times the textMaskPadding dimension. The typeface is resolved once
 * on first use, from font id 15 or the default font.
 */
package com.ixlevia.photostudio.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextPaint
import app.context.StudioLib
import com.ixlevia.posters.R

object TextMaskBitmaps {
    private val typefaceLazy = lazy {
        createDefaultTypeface()
    }

    private val maskSize: Int
    private val maskTextSize: Float

    init {
        val dm = StudioLib.getAppContext().resources.displayMetrics
        maskSize = Math.min(dm.widthPixels, dm.heightPixels)
        maskTextSize = maskSize - 10 * StudioLib.getAppContext().resources.getDimensionPixelSize(R.dimen.textMaskPadding).toFloat()
    }

    @JvmStatic
    fun createMaskBitmap(maskId: Int): Bitmap? {
        // Returns null before allocating any bitmap when the id has no default text.
        val text = CustomTextMaskManager.getDefaultMaskText(maskId) ?: return null
        val maskBitmap = Bitmap.createBitmap(maskSize, maskSize, Bitmap.Config.ARGB_8888)

        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            typeface = getTypeface()
            textSize = maskTextSize
            color = Color.BLACK
        }

        val textBounds = Rect()
        paint.getTextBounds(text, 0, text.length, textBounds)
        // With side 1080 and text 600 px wide, startWidth is (1080 - 600) / 2 = 240.
        val startWidth = (maskSize - textBounds.width()) / 2f
        // Baseline is the text size minus half the leftover height, in integer division: size 880,
        // side 1080, height 700 gives 880 - 190 = 690.
        val bottomHeight = maskTextSize - (maskSize - textBounds.height()) / 2

        Canvas(maskBitmap).run {
            drawColor(Color.WHITE)
            drawText(text, startWidth, bottomHeight, paint)
        }
        return maskBitmap
    }

    private fun getTypeface() = typefaceLazy.value

    private fun createDefaultTypeface(): Typeface {
        val font = StudioLib.getProjectConfig().getFontById(15) ?: StudioLib.getProjectConfig().getDefaultFont()
        return font.typeface
    }
}
