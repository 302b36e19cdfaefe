/*
 * Renders a bubble model into a square ARGB_8888 bitmap by looking up its SvgBubble, loading an
 * SVG from resources and drawing it with a tint chosen by how many path items it has. A missing
 * bubble yields null. A failing SVG step is logged and the already allocated bitmap is still
 * returned.
 */
package app.image.loaders

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import model.BubbleModel
import com.ixlevia.photostudio.data.SvgBubble
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.photostudio.utils.BubbleStore
import com.ixlevia.photostudio.utils.HackBitmapFactory
import app.context.StudioLib
import logging.Logger
import svg.SvgLoader

class BubbleBitmapLoader : BitmapLoader<BubbleModel> {
    /**
     * Side length is the bottom bar height minus twice the top bar height, read once when the
     * loader is constructed.
     */
    private val bubbleSize = StudioLib.getBottomBarHeight() - StudioLib.getTopBarHeight() * 2

    override fun load(model: BubbleModel): Bitmap? {
        val bubble: SvgBubble = BubbleStore.getInstance().getBubble(model.id) ?: return null
        val bitmap = HackBitmapFactory.alloc(bubbleSize, bubbleSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        try {
            val svg = SvgLoader.load(StudioLib.getAppContext().resources, bubble.width)
            // bubbles made of several parts are tinted grey, single ones white
            svg.applyCookies(
                SvgCookies(0, if (svg.getPathGroup().getItems().size > 1) 0xFFB0BEC5.toInt() else Color.WHITE)
            )
            canvas.drawPicture(svg.getPicture(), Rect(0, 0, bubbleSize, bubbleSize))
        } catch (e: Exception) {
            Logger.logError(e)
        }
        return bitmap
    }
}
