/*
 * Picks one opaque color to represent a bitmap. It takes the most populous swatch of an unfiltered
 * Palette of at most five colors, or white when there is no swatch or palette generation throws.
 */
package com.ixlevia.posters.utils

import android.graphics.Bitmap
import android.graphics.Color
import com.ixlevia.photostudio.utils.AppConstants

object DominantColorExtractor {

    fun getDominantColor(bitmap: Bitmap): Int {
        val dominantColor = try {
            val palette = androidx.palette.graphics.Palette.from(bitmap).maximumColorCount(5).clearFilters().generate()
            val swatches = palette.swatches.toMutableList()

            // most populous swatch first
            if (swatches.size > 1) {
                swatches.sortWith(compareByDescending { it.population })
            }

            if (swatches.isNotEmpty()) swatches[0].rgb else Color.WHITE
        } catch (throwable: Throwable) {
            // Stack traces are printed only when AppConstants.isProVersion is set; otherwise the
            // failure falls back to white silently.
            if (AppConstants.isProVersion) {
                throwable.printStackTrace()
            }
            Color.WHITE
        }
        return ColorUtils.withAlpha(dominantColor, 255)
    }
}
