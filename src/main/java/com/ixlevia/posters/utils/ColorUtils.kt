/*
 * Converts between ARGB ints, 0–100 percentages and 0–255 alpha values, formats #RRGGBB strings,
 * and inverts colors or forces them opaque.
 */
package com.ixlevia.posters.utils

import android.graphics.Color
import java.util.Locale
import kotlin.math.roundToInt

object ColorUtils {
    @JvmStatic
    fun withAlpha(rgb: Int, alpha: Int): Int {
        // Keeps the low 24 RGB bits and puts alpha in the top byte, so 0x123456 with alpha 128
        // gives 0x80123456.
        return rgb and 0xFFFFFF or (alpha shl 24)
    }

    @JvmStatic
    fun percentFloatToAlpha(progress: Float): Int {
        return (progress * 2.55f).toInt()
    }

    @JvmStatic
    fun percentToAlpha(progress: Int): Int {
        // This truncates, while alphaToPercent rounds, so 50% gives 127 and 127 maps back to 50.
        return (progress * 2.55f).toInt()
    }

    @JvmStatic
    fun alphaToPercent(alpha: Int): Int {
        return (alpha / 2.55f).roundToInt()
    }

    @JvmStatic
    fun alphaToPercentFloat(alpha: Int): Float {
        return alpha / 2.55f
    }

    @JvmStatic
    fun parseColorOrZero(color: String): Int {
        return try {
            Color.parseColor(color)
        } catch (ignored: IllegalArgumentException) {
            0
        }
    }

    @JvmStatic
    fun toHexString(color: Int): String {
        return String.format(Locale.US, "#%06X", 0xFFFFFF and color)
    }

    @JvmStatic
    fun invertColor(color: Int): Int {
        // Flips each RGB channel and keeps alpha, so 0xFF102030 becomes 0xFFEFDFCF.
        return 255 - Color.blue(color) or (Color.alpha(color) shl 24) or
                (255 - Color.red(color) shl 16) or
                (255 - Color.green(color) shl 8)
    }

    @JvmStatic
    fun makeOpaque(argb: Int): Int {
        return argb or -0x1000000
    }
}
