/*
 * Finds the dominant colour of the style layout by drawing it into a 500×500 bitmap, scaled to
 * fit, and running Palette over it. The most populous swatch's RGB is written into the caller's
 * IntRef. If no swatch is found or drawing fails, the IntRef keeps its earlier value.
 */
package com.ixlevia.posters.ui.view

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.palette.graphics.Palette
import com.ixlevia.photostudio.utils.AppConstants
import kotlin.jvm.internal.Ref
import kotlin.math.min

internal fun StyleController.retrieveEmptyStyleBgMainColor(color: Ref.IntRef) {
    var b: Bitmap? = null
    try {
        val size = 500
        b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(b)
        // The layout is scaled uniformly so it fits; a 1000×800 layout gives min(0.5, 0.625) =
        // 0.5.
        val scale = min(b!!.width / styleLayout.width.toFloat(), b.height / styleLayout.height.toFloat())
        canvas.scale(scale, scale)
        styleLayout.draw(canvas)
        val palette = Palette.Builder(b).maximumColorCount(5).clearFilters().generate()
        val swatchList = palette.swatches.toMutableList()
        if (swatchList.size > 1) {
            swatchList.sortWith(ColorSwatchComparator())
        }
        // If the palette has no swatches, the colour is left untouched.
        if (swatchList.isNotEmpty()) {
            color.element = swatchList[0].rgb
        }

    } catch (t: Throwable) {
        if (AppConstants.isProVersion) {
            t.printStackTrace()
        }
    } finally {
        // The bitmap is recycled here whether or not the palette step succeeded.
        b?.recycle()
    }
}
