/*
 * Puts a string resource onto two lines when it measures too wide and caches the result per
 * resource id. wrapText fills the cache and getCachedText reads it. The cache is cleared first
 * whenever the default locale has changed since the last read.
 */
package com.ixlevia.photostudio.utils

import androidx.appcompat.widget.AppCompatTextView
import app.context.StudioLib
import com.ixlevia.photostudio.utils.extensions.replaceFirstIgnoreCase
import java.util.Locale

object TextWrapper {
    private var currentLocale: Locale = Locale.getDefault()
    private val textCache = mutableMapOf<Int, String>()
    /**
     * Bottom bar height minus twice the top bar height, computed once.
     */
    private val maxTextWidth = StudioLib.getBottomBarHeight() - StudioLib.getTopBarHeight() * 2

    @JvmStatic
    fun wrapText(textView: AppCompatTextView, textResId: Int): String {
        val originalText = textView.resources.getString(textResId)

        val textWidth = textView.paint.measureText(originalText)
        // Text wraps if it is wider than that limit or than a positive minWidth. Only the first
        // space becomes a newline.
        val needsWrapping = textWidth > maxTextWidth || textView.minWidth > 0 && textWidth > textView.minWidth
        val newText = if (needsWrapping && !originalText.contains("\n")) {
            originalText.replaceFirstIgnoreCase(" ", "\n")
        } else {
            originalText
        }

        textCache[textResId] = newText

        return newText
    }

    @JvmStatic
    fun getCachedText(textResId: Int, defaultValue: () -> String): String {
        if (currentLocale != Locale.getDefault()) {
            currentLocale = Locale.getDefault()
            textCache.clear()
        }

        return textCache[textResId] ?: defaultValue()
    }
}
