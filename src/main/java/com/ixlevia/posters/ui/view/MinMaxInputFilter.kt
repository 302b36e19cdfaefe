/*
 * Accepts a text edit only when the resulting text parses as an integer within the two bounds and
 * has no leading zeros; returning null keeps the edit, while "" discards it.
 */
package com.ixlevia.posters.ui.view

import android.text.InputFilter
import android.text.Spanned

class MinMaxInputFilter(private var minValue: Int, private var maxValue: Int) : InputFilter {
    /**
     * Bounds may be given in either order: isInRange(10, 1, 5) is true.
     */
    private fun isInRange(a: Int, b: Int, c: Int) = if (b > a) c in a..b else c in b..a

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        try {
            val startStr = dest.toString().substring(0, dstart)
            val endStr = dest.toString().substring(dend)
            val staticStr = "$startStr$endStr"

            // The replaced range is removed first, so inserting source at dstart gives the
            // would-be text: dest "12", dstart 1, dend 1, source "5" gives "152".
            val staticStrPointF = staticStr.substring(0, dstart)
            val staticStrPointE = staticStr.substring(dstart)
            val filledString = staticStrPointF + source + staticStrPointE
            val input = Integer.parseInt(filledString)
            if (input < minValue) {
                return ""
            }
            return if (isInRange(minValue, maxValue, input)) {
                val sStart = filledString
                // Edits that would leave leading zeros, like "05", are refused; a lone
                // "0" is not.
                if (sStart.replace("^0+(?!$)".toRegex(), "").length < sStart.length) ""
                else null
            } else ""
        } catch (nfe: NumberFormatException) {
        }
        // Text that fails to parse, such as an empty field or a lone "-", is refused.
        return ""
    }
}
