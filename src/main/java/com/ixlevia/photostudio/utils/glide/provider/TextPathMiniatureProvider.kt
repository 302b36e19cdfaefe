/*
 * Draws a text path's SVG in opaque white into a square bitmap the height of the bottom bar,
 * scaling the picture to fill it.
 */
package com.ixlevia.photostudio.utils.glide.provider

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import com.ixlevia.photostudio.utils.HackBitmapFactory
import com.ixlevia.photostudio.utils.TextPathManager
import app.context.StudioLib
import logging.Logger
import models.TextPathRequest
import svg.SvgLoader

class TextPathMiniatureProvider : MiniatureProvider<TextPathRequest> {
    private val miniatureSize = StudioLib.getBottomBarHeight()
    /**
     * 0xffffffff as an Int is -1, opaque white in ARGB.
     */
    private val color = 0xffffffff.toInt()

    override fun createBitmap(model: TextPathRequest): Bitmap {
        val context = StudioLib.getContext()
        val bmp = HackBitmapFactory.alloc(miniatureSize, miniatureSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        try {
            val path = TextPathManager.getInstance().getTextPath(model.id)
            val svg = SvgLoader.load(context.resources, path.path)
            val picture = svg.createPicture(color, 255)
            canvas.drawPicture(picture, Rect(0, 0, miniatureSize, miniatureSize))
        } catch (e: Exception) {
            Logger.logError(e)
        }

        return bmp
    }
}
