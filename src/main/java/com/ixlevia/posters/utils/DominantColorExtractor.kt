package com.ixlevia.posters.utils

import android.graphics.Bitmap
import android.graphics.Color
import com.ixlevia.photostudio.utils.AppConstants

object DominantColorExtractor {

    /**
     * Any failure, including while building the palette, falls back to white. The result is always
     * forced fully opaque.
     */
    fun getDominantColor(bitmap: Bitmap): Int {
        val dominantColor = try {
            val palette = r4.b_2.b_3(bitmap).e(5).a().c()
            val swatches = palette.j().toMutableList()

            // most populous swatch first
            if (swatches.size > 1) {
                swatches.sortWith(compareByDescending { it.d() })
            }

            if (swatches.isNotEmpty()) swatches[0].f() else Color.WHITE
        } catch (throwable: Throwable) {
            if (AppConstants.isProVersion) {
                throwable.printStackTrace()
            }
            Color.WHITE
        }
        return ColorUtils.withAlpha(dominantColor, 255)
    }
}
