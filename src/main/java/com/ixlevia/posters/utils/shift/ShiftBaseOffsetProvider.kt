/*
 * Turns a width and height into a ShiftOffset of one twentieth of each size times a multiplier.
 * Any result below 2 is replaced by the same formula on the screen's pixel size, floored at 2.
 */
package com.ixlevia.posters.utils.shift

import android.util.DisplayMetrics
import app.context.StudioLib as AppContextHolder

object ShiftBaseOffsetProvider {
    data class Size(
        val width: Int,
        val height: Int,
        val multiplier: Float,
    )

    /**
     * Screen metrics are read once, on first use, from the app context holder and then cached.
     */
    private val defaultBaseSize = lazy {
        val displayMetrics = AppContextHolder.getContext().resources.displayMetrics
        Size(
            width = displayMetrics.widthPixels,
            height = displayMetrics.heightPixels,
            multiplier = displayMetrics.density / DisplayMetrics.DENSITY_DEFAULT
        )
    }

    val multiplier: Float
        get() = defaultBaseSize.value.multiplier

    /**
     * For example, width 1080 with multiplier 1 gives 1080 / 20 * 1 = 54.
     */
    private fun scale(dimension: Int, multiplier: Float, divider: Float = 20f): Float {
        return dimension / divider * multiplier
    }

    fun computeShift(width: Int, height: Int, multiplier: Float): ShiftOffset {
        // Too small (or NaN) offsets fall back to one derived from the screen size, at least 2.
        var widthOffset = scale(width, multiplier)
        // For example, width 30 with multiplier 0.1 gives 0.15, so the screen-based value is used
        // instead.
        if (!(widthOffset >= 2f)) widthOffset =
            maxOf(2f, scale(defaultBaseSize.value.width, defaultBaseSize.value.multiplier))

        var heightOffset = scale(height, multiplier)
        if (!(heightOffset >= 2f)) heightOffset =
            maxOf(2f, scale(defaultBaseSize.value.height, defaultBaseSize.value.multiplier))

        return ShiftOffset(widthOffset, heightOffset)
    }
}
