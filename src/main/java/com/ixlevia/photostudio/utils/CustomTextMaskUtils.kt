/*
 * Renders a text mask as a square bitmap: the stored text for a mask id is drawn in black on
 * white, the image is saved to a file, and that file's path is recorded against the id. The square
 * side is the shorter screen dimension and the text size follows from it, both fixed once when the
 * object is first used.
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
import kotlin.math.min

object CustomTextMaskUtils {
    private val maskStore: CustomTextMaskStore by lazy {
        CustomTextMaskStore.getInstance()
    }

    /**
     * Uses font 15 from the project config, or the default font when that lookup returns null.
     */
    private val typeface: Typeface by lazy {
        val font = StudioLib.getProjectConfig().getFont(15)
        (font ?: StudioLib.getProjectConfig().defaultFont).typeface
    }

    private var bigMaskSide = 0
    private var textSize = 0f

    /**
     * With a side of 1080 px and a text margin of 20 px, the text size is 1080 - 10 * 20 = 880 px.
     */
    init {
        val displayMetrics = StudioLib.getAppContext().resources.displayMetrics
        bigMaskSide = min(displayMetrics.widthPixels, displayMetrics.heightPixels)
        textSize = bigMaskSide - 10f * StudioLib.getAppContext().resources.getDimensionPixelSize(R.dimen.text_margin)
    }

    @JvmStatic
    fun createMask(maskId: Int): Bitmap? {
        val text = CustomTextMaskStore.getText(maskId)
        if (text != null) {
            val bitmap = Bitmap.createBitmap(bigMaskSide, bigMaskSide, Bitmap.Config.ARGB_8888)
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            paint.typeface = typeface
            paint.setTextSize(textSize)
            paint.setColor(Color.BLACK)
            val bounds = Rect()
            // The measured bounds set the left edge so that the text is centred horizontally; for
            // example, a side of 1080 and a text width of 600 give x = 240.
            paint.getTextBounds(text, 0, text.length, bounds)
            val textWidth = bounds.width()
            val x: Float = ((bigMaskSide - textWidth) / 2.0f).toFloat()
            val textHeight = bounds.height()
            val y: Float = textSize - (bigMaskSide - textHeight) / 2
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)
            canvas.drawText(text, x, y, paint)
            val path = FileIOTools.saveCustomTextMask(bitmap)
            maskStore.putMask(maskId, path)
            return bitmap
        }
        return null
    }
}
