/*
 * Renders the current page layout into a 500 by 500 bitmap, takes up to five colours from it with
 * Palette, sorts them with mainColorComparator and writes the first one's RGB into the given
 * reference. If rendering or palette generation throws, or no swatch comes back, the reference
 * keeps its old value; the bitmap is freed afterwards in every case.
 */
package com.ixlevia.posters.ui.view

import android.graphics.Bitmap
import android.graphics.Canvas
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.photostudio.utils.HackBitmapFactory
import kotlin.jvm.internal.Ref
import kotlin.math.min
import androidx.palette.graphics.Palette

private fun StyleController.retrieveEmptyStyleBgMainColor(mainColor: Ref.IntRef) {
    var bitmap: Bitmap? = null
    try {
        val rect = 500
        bitmap = Bitmap.createBitmap(rect, rect, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(bitmap)
            val layout = pageLayout()
            // The layout is scaled to fit inside the square while keeping its aspect ratio, e.g. a
            // 1000x2000 layout gives min(0.5, 0.25) = 0.25, so it is drawn at 250x500.
            val scale: Float =
                min(bitmap.width / layout.width.toFloat(), bitmap.height / layout.height.toFloat())
            canvas.scale(scale, scale)
            pageLayout().draw(canvas)
            val color = Palette.from(bitmap).maximumColorCount(5).clearFilters().generate()
            val swatches = color.swatches
            val colorsList = swatches.toMutableList()
            if (colorsList.size > 1) {
                colorsList.sortWith(mainColorComparator)
            }
            if (colorsList.isNotEmpty()) {
                mainColor.element = colorsList[0].rgb
            }
        } catch (t: Throwable) {
            if (AppConstants.isProVersion) {
                t.printStackTrace()
            }
        }
    } catch (t: Throwable) {
        if (AppConstants.isProVersion) {
            t.printStackTrace()
        }
    } finally {
        // Runs even when createBitmap threw, in which case bitmap is still null when passed here.
        HackBitmapFactory.free(bitmap)
    }
}
