/*
 * Draws a text path model's SVG, looked up by id through TextPathManager, in white at full alpha
 * into a square bitmap as wide as the bottom bar is tall. Any failure while loading or drawing is
 * logged and the bitmap is returned blank.
 */
package app.image.loaders

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import androidx.annotation.ColorInt
import model.TextPathModel
import com.ixlevia.photostudio.utils.HackBitmapFactory
import com.ixlevia.photostudio.utils.TextPathManager
import app.context.StudioLib
import logging.Logger
import svg.SvgLoader

class TextPathBitmapLoader : BitmapLoader<TextPathModel> {
    private val size = StudioLib.getBottomBarHeight()
    @ColorInt private val defaultColor = Color.WHITE

    override fun load(model: TextPathModel): Bitmap? {
        val context = StudioLib.getAppContext()

        val bitmap = HackBitmapFactory.alloc(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bitmap)
        try {
            val path = TextPathManager.getInstance().getPath(model.id)
            c.drawPicture(SvgLoader.load(context.resources, path.pathId).createPicture(defaultColor, 255), Rect(0, 0, size, size))
        } catch (e: Exception) {
            Logger.logError(e)
        }

        return bitmap
    }
}
