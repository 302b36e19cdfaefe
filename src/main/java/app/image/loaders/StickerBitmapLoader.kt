/*
 * Draws sticker previews into square bitmaps whose side is 80% of the screen width divided by the
 * column count, recomputed when orientation changes. load picks the background from the store's
 * sticker index, falling back to a theme colour when that is 0, and drawSticker fills it and
 * renders the clipart. Default stickers draw from cookies cached in a shared companion map; others
 * draw from their file, uri or multi-file set through a callback. The single instance and the
 * cookie map live in the companion, so cookies prepared once persist across calls.
 */
package app.image.loaders

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import com.ixlevia.posters.R
import model.StickerModel
import com.ixlevia.photostudio.data.Clipart
import com.ixlevia.photostudio.data.MultiClipart
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.photostudio.utils.AppConstants as AppConfig
import com.ixlevia.photostudio.utils.HackBitmapFactory
import com.ixlevia.photostudio.utils.ResourceUtils
import com.ixlevia.photostudio.utils.StickersStore
import com.ixlevia.photostudio.utils.glide.BitmapLabelPainter
import app.context.StudioLib
import app.texture.control.CookieRenderer
import app.texture.control.CookieRenderer.CookieCallback
import logging.Logger
import java.util.LinkedHashMap

class StickerBitmapLoader : BitmapLoader<StickerModel> {
    /**
     * Orientation the cached size was computed for, starting with the current one.
     */
    private var cachedOrientation: Int = StudioLib.getAppContext().resources.configuration.orientation
    /**
     * Zero means not yet computed, which forces the size getter to measure.
     */
    private var cachedSize: Int = 0
    private var callback: CookieCallback? = null

    override fun load(model: StickerModel): Bitmap {
        val stickersStore = StickersStore.getInstance()

        // A stored index of 0 stands for no colour, so the theme's sticker background is used
        // instead.
        var color = stickersStore.getStickerIndex(model.id)
        if (color == 0) {
            color = ResourceUtils.getThemeAttributeValue(StudioLib.getAppContext(), R.attr.stickerBackgroundColor)
        }

        val sharedSize = size
        val bitmap =
            HackBitmapFactory.alloc(sharedSize, sharedSize, Bitmap.Config.ARGB_8888)!!
        drawSticker(bitmap, model.id, color)
        return bitmap
    }

    /**
     * Fills the background, then draws the clipart from cached cookies when it is no custom sticker
     * and has no file of its own, or from its file or uri otherwise (a downloaded pack's stickers).
     */
    fun drawSticker(completeBmp: Bitmap, stickerId: Int, backgroundColor: Int) {
        val canvas = Canvas(completeBmp)
        canvas.drawColor(backgroundColor)

        val stickersStore = StickersStore.getInstance()
        val clipart: Clipart = stickersStore.getClipart(stickerId)

        if (!StickersStore.isValidStickerId(stickerId) && clipart.filePath == null) {
            prepareCookies(stickerId, backgroundColor)

            // The cached copy's x, y and offsets are reset to 0, so only its colours and other
            // settings carry over to this drawing.
            val cookie = cookiesById[stickerId]
            val c = SvgCookies(clipart.id)
            if (cookie != null) {
                c.copyFrom(cookie)

                c.x = 0f
                c.y = 0f
                c.setLeftOffset(0f)
                c.setTopOffset(0f)
            } else {
                c.setNewColor(
                    ResourceUtils.getThemeAttributeValue(
                        StudioLib.getAppContext(),
                        R.attr.stickerColor
                    )
                )
            }
            c.isImage = clipart.isBitmap
            c.setResId(clipart.packId)
            CookieRenderer.drawSvgCookiesSimple(canvas, c)
        } else {
            try {
                val c = SvgCookies(clipart.id)
                val path: String? = clipart.path
                if (!path.isNullOrEmpty()) {
                    c.setUri(Uri.parse(path))
                }
                c.setResId(clipart.packId)
                c.isImage = clipart.isBitmap
                if (clipart is MultiClipart) {
                    c.setFileRootPath(clipart.filePath)
                    c.setFileNames(clipart.fileNames)
                } else {
                    c.setFilePath(clipart.filePath)
                }
                // Passes getCallback(), which defaults to the companion callback that sets the
                // theme sticker colour on the cookies it receives.
                CookieRenderer.drawSvgCookiesWithCallback(canvas, c, getCallback())
            } catch (e: Exception) {
                Logger.logError(e)
                HackBitmapFactory.free(completeBmp)
                return
            }
        }

        if (AppConfig.isProVersion) {
            BitmapLabelPainter.drawNameLabel(clipart.id.toString(), completeBmp)
        }
    }

    private fun prepareCookies(stickerId: Int, backgroundColor: Int) {
        // prepare cookies for default stickers
        if (cookiesById[stickerId] == null && StudioLib.getRemoteConfig().getBoolean("DEFAULT_STICKERS_ARE_COLORED")) {
            val cookies = SvgCookies(stickerId)
            StudioLib.getPreferences().applyColors(cookies, backgroundColor)
            cookies.x = 0.5f
            cookies.y = 0.5f
            // With x = 0.5 the offsets become (1 - 0.5) / 2 = 0.25 on each side.
            cookies.setLeftOffset((1 - cookies.x) / 2)
            cookies.setTopOffset((1 - cookies.y) / 2)
            cookiesById[stickerId] = cookies
        }
    }

    /**
     * Falls back lazily to the shared companion callback when none was set, so setCallback(null)
     * makes the next call restore it.
     */
    fun getCallback(): CookieCallback? {
        if (callback == null) {
            callback = cookieCallback
        }
        return callback
    }

    fun setCallback(callback: CookieCallback?) {
        this.callback = callback
    }

    val size: Int
        get() {
            val orientation = StudioLib.getAppContext().resources.configuration.orientation
            val orientationChanged = cachedOrientation != orientation
            if (cachedSize == 0 || orientationChanged) {
                cachedOrientation = orientation
                val resources = StudioLib.getAppContext().resources
                // For example, a 1080 px wide screen with 4 columns gives round(864 / 4) = 216.
                val size = Math.round((resources.displayMetrics.widthPixels
                        * 0.8f) / resources.getInteger(R.integer.columnCount))
                cachedSize = size
            }
            return cachedSize
        }

    companion object Factory {
        private val INSTANCE: StickerBitmapLoader = StickerBitmapLoader()

        @JvmStatic
        fun getInstance() = INSTANCE

        /**
         * Insertion-ordered map shared by every loader instance; prepareCookies fills it and
         * getCookies exposes its entries to other code.
         */
        private val cookiesById: MutableMap<Int, SvgCookies> = LinkedHashMap()

        fun getCookies(stickerId: Int): SvgCookies? {
            return cookiesById[stickerId]
        }

        private val cookieCallback = CookieCallback { cookies ->
            cookies.setNewColor(
                ResourceUtils.getThemeColor(StudioLib.getAppContext(), R.attr.stickerColor)
            )
        }
    }
}
