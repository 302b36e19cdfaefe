/*
 * Renders a bubble's SVG into a square miniature bitmap, tinted with one of two fixed colors
 * depending on how many path items the SVG holds.
 */
package com.ixlevia.photostudio.utils.glide.provider

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.photostudio.utils.AppConfig
import com.ixlevia.photostudio.utils.BubbleStore
import com.ixlevia.photostudio.utils.HackBitmapFactory
import app.context.StudioLib
import models.BubbleRequest
import svg.SvgLoader

class BubbleMiniatureProvider : MiniatureProvider<BubbleRequest> {
    /**
     * Bottom bar height less a spare margin on each side, e.g. 56 - 2 * 4 = 48 pixels.
     */
    private val miniatureSize = StudioLib.getBottomBarHeight() - StudioLib.getSpareDimen() * 2

    override fun createBitmap(model: BubbleRequest): Bitmap? {
        val bubble = BubbleStore.getInstance().getBubble(model.id)
        if (bubble == null) return null

        val bmp = HackBitmapFactory.alloc(miniatureSize, miniatureSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        try {
            val svg = SvgLoader.load(StudioLib.getContext().resources, bubble.path)
            // More than one path item picks the other constant; otherwise -0x1, which is opaque
            // white as an ARGB int.
            val color = if (svg.pathGroup.items.size > 1) -0x4f413b else -0x1
            svg.applyCookies(SvgCookies(0, color))
            canvas.drawPicture(svg.picture, Rect(0, 0, miniatureSize, miniatureSize))
        } catch (e: Exception) {
            // A failed load still returns the allocated bitmap, with nothing of the bubble drawn
            // on it; the trace is printed only in the full version.
            if (AppConfig.isFullVersion) {
                e.printStackTrace()
            }
        }

        return bmp
    }
}
