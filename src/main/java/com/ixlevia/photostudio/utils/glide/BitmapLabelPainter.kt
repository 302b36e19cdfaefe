/*
 * Draws a name onto the bottom of a bitmap, changing that bitmap in place: first a translucent bar
 * in the theme's label color, then the name centered in white. The text size, bar color and bar
 * height are read from app resources once, when the object is first used.
 */
package com.ixlevia.photostudio.utils.glide

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.text.TextPaint

import app.context.StudioLib
import com.ixlevia.photostudio.utils.ResourceUtils
import com.ixlevia.posters.R

object BitmapLabelPainter {
    private val textPaint = TextPaint()
    private var textColor: Int = 0
    private var bottomBarHeight: Int = 0

    init {
        val resources = StudioLib.getAppContext().resources
        textPaint.textSize = resources.getDimension(R.dimen.labelTextSize)
        textColor = ResourceUtils.getThemeAttributeValue(StudioLib.getAppContext(), R.attr.labelBackgroundColor)
        bottomBarHeight = resources.getDimensionPixelSize(R.dimen.labelHeight)
    }

    /**
     * Synchronized because all calls share one TextPaint whose color and alpha change while
     * drawing.
     */
    @JvmStatic
    @Synchronized
    fun drawNameLabel(name: String, bitmap: Bitmap) {
        val textWidth = textPaint.measureText(name)
        textPaint.color = textColor
        // Alpha is set after color because setting the color also replaces the alpha; 90 out of
        // 255 leaves the bar partly see-through, and setting the color to white below restores
        // full alpha for the text.
        textPaint.alpha = 90
        val canvas = Canvas(bitmap)
        canvas.drawRect(0f, bitmap.height - bottomBarHeight.toFloat(), bitmap.width.toFloat(), bitmap.height.toFloat(), textPaint)
        textPaint.color = Color.WHITE
        // The baseline sits at height minus bar height plus text size, e.g. a 500-pixel bitmap
        // with a 60-pixel bar and 24-pixel text draws at 464.
        canvas.drawText(
            name,
            (bitmap.width - textWidth) / 2,
            bitmap.height - (bottomBarHeight - textPaint.textSize),
            textPaint
        )
    }
}
