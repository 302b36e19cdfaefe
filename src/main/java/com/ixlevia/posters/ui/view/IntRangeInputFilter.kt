package com.ixlevia.posters.ui.view

import android.text.InputFilter
import android.text.Spanned

class IntRangeInputFilter(private val min: Int, private val max: Int) : InputFilter {

    override fun filter(
            source: CharSequence,
            start: Int,
            end: Int,
            dest: Spanned,
            dstart: Int,
            dend: Int
    ): CharSequence? {
        try {
            // Builds the text as it would be after the edit; an empty or non-numeric result throws
            // and the edit is rejected.
            val text = StringBuilder(dest).replace(dstart, dend, "").insert(dstart, source).toString()
            val input = text.toInt()
            return when {
                // A value below the minimum is kept as a partial entry, e.g. a typed 1 on the way to 15 with min 10.
                input < minOf(min, max) || isInRange(min, max, input) -> {
                    // accept the edit only when the new text has no leading zeros
                    if (text.replaceFirst("^0+(?!$)".toRegex(), "").length >= text.length) null else ""
                }
                else -> ""
            }
        } catch (nfe: NumberFormatException) {
            return ""
        }
    }

    /**
     * The bounds may be given in either order.
     */
    private fun isInRange(a: Int, b: Int, c: Int): Boolean {
        return if (b > a) c in a..b else c in b..a
    }
}
