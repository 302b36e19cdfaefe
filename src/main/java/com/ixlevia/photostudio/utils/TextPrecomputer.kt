/*
 * Builds precomputed text for string resources, putting in a line break when the text is too wide,
 * and caches each result by resource id. getPrecomputedText always builds and stores a result.
 * getPrecomputedTextOrDefault only reads the cache and falls back to the supplied builder, and it
 * empties the cache first when the default locale has changed.
 */
package com.ixlevia.photostudio.utils

import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.PrecomputedTextCompat
import com.ixlevia.photostudio.utils.extensions.replaceFirstOccurrence
import app.context.StudioLib
import java.util.Locale

object TextPrecomputer {
    private val maxWidth: Int

    private var locale: Locale? = Locale.getDefault()
    private val cache: MutableMap<Int, PrecomputedTextCompat> = LinkedHashMap()
    init {
        // Computed once, when the object is first used; for example, a 200 px bar and a 16 px
        // spare dimension give 168.
        maxWidth = StudioLib.getBottomBarHeight() - 2 * StudioLib.getSpareDimen()
    }

    @JvmStatic
    fun getPrecomputedText(textView: AppCompatTextView, @StringRes textResId: Int): PrecomputedTextCompat {
        val sourceText = textView.resources.getString(textResId)
        // A positive minWidth also acts as a width limit; a minWidth of zero turns that check off.
        val textWidth = textView.paint.measureText(sourceText)
        // Too wide single-line text is split onto two lines at the first space
        val text = if ((textWidth > maxWidth || textWidth > textView.minWidth && textView.minWidth > 0)
            && !sourceText.contains("\n")
        ) {
            sourceText.replaceFirstOccurrence(" ", "\n")
        } else {
            sourceText
        }
        return PrecomputedTextCompat.create(text, textView.textMetricsParamsCompat).also {
            cache[textResId] = it
        }
    }

    @JvmStatic
    fun getPrecomputedTextOrDefault(@StringRes textResId: Int, defaultValue: () -> PrecomputedTextCompat): PrecomputedTextCompat {
        // Cached texts are only valid for the locale they were built in
        if (locale != Locale.getDefault()) {
            locale = Locale.getDefault()
            cache.clear()
        }

        // The fallback's result is not stored, so the builder runs again on every miss.
        return cache[textResId] ?: defaultValue()
    }
}
