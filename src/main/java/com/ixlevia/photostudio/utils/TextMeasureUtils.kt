/*
 * Measures text with a Paint: the widest line of multi-line text, and bounds adjusted for leading
 * whitespace and for text made only of whitespace.
 */
package com.ixlevia.photostudio.utils

import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import okhttp3.internal.indexOfNonWhitespace
import kotlin.math.max

object TextMeasureUtils {
    @JvmStatic
    fun measureMaxLineWidth(text: CharSequence, paint: TextPaint): Float {
        if (text.isEmpty()) return 0f
        val rect = Rect()
        return text.split("\n")
            .maxOf { line ->
                paint.getTextBounds(line, 0, line.length, rect)
                // Takes the larger of ink bounds and advance width, so trailing spaces and
                // overhanging glyphs both count; an empty line measures 0.
                max(rect.width().toFloat(), paint.measureText(line))
            }
    }

    @JvmStatic
    fun adjustTextBounds(paint: Paint, text: String, rect: Rect) {
        paint.getTextBounds(text, 0, text.length, rect)

        // Any leading whitespace, including text made only of whitespace, sets left to 0 so the
        // leading gap is counted.
        if (text.indexOfNonWhitespace() != 0) {
            rect.left = 0
        }

        // For text made only of whitespace, top is set to the font ascent so the rect is not
        // zero height.
        if (text.isNotEmpty() && rect.height() == 0) {
            for ((i, _) in text.withIndex()) {
                if (!text[i].isWhitespace()) return
            }
            rect.top = paint.fontMetrics.ascent.toInt()
        }
    }
}
