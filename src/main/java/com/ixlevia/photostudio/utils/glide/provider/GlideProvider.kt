/*
 * Draws sticker miniatures over a per-sticker background color, at a size derived from screen
 * width and grid columns. Enabled stickers take their color from cookies kept in a map shared
 * through the companion object. Those cookies are created on first use when the library config
 * flag asks for colored defaults. Other stickers load from their uri or file and are colored
 * through the callback. createBitmap picks the background color, allocates the square bitmap via
 * getStickerSize and hands it to drawSticker.
 */
package com.ixlevia.photostudio.utils.glide.provider

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import com.ixlevia.posters.R
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.photostudio.utils.AppConfig
import com.ixlevia.photostudio.utils.HackBitmapFactory
import com.ixlevia.photostudio.utils.StickersStore
import com.ixlevia.photostudio.utils.UiUtils
import app.context.StudioLib
import app.velnonor.SvgRenderer
import logging.Logger
import models.StickerCacheModel
import numbers.NumberUtils
import app.glide.MiniatureTextRenderer

class GlideProvider : MiniatureProvider<StickerCacheModel> {
    private var orientation = StudioLib.getContext().resources.configuration.orientation
    private var stickerSize = 0
    /**
     * Falls back to the shared colorCallback when unset, so reading it never yields null.
     */
    var callback: SvgRenderer.SvgCookiesCallback? = null
        get() {
            if (field == null) {
                field = colorCallback
            }
            return field
        }

    /**
     * Adds an entry only when none exists and the flag is on, so later calls never overwrite
     * stored cookies; x and y of 0.5 give offsets of (1 - 0.5) / 2 = 0.25.
     */
    private fun ensureColoredCookies(id: Int, color: Int) {
        if (cookiesMap[id] == null &&
            StudioLib.getLibraryConfig().getBoolean("DEFAULT_STICKERS_ARE_COLORED")) {
            val cookies = SvgCookies(id)
            StudioLib.getSettings().applyTo(cookies, color)
            cookies.x = 0.5f
            cookies.y = 0.5f
            cookies.leftOffset = (1 - cookies.x) / 2f
            cookies.topOffset = (1 - cookies.y) / 2f
            cookiesMap[id] = cookies
        }
    }

    fun drawSticker(completeBmp: Bitmap, id: Int, stickerBackgroundColor: Int) {
        val canvas = Canvas(completeBmp)
        // draw background
        canvas.drawColor(stickerBackgroundColor)

        // fill cookies
        val clipart = StickersStore.getInstance().getClipart(id)
        val cookies = SvgCookies(id)
        if (StickersStore.isStickerEnabled(id)) {
            ensureColoredCookies(id, stickerBackgroundColor)
            val storedCookies = cookiesMap[id]
            if (storedCookies != null) {
                cookies.copyFrom(storedCookies)
                // reset offsets
                cookies.x = 0f
                cookies.y = 0f
                cookies.leftOffset = 0f
                cookies.topOffset = 0f
            } else {
                // No stored cookies here means the config flag is off, so the theme's sticker
                // color is used instead.
                cookies.newColor = UiUtils.getThemeAttrData(StudioLib.getContext(), R.attr.stickerColor)
            }
            cookies.isPng=clipart.isPng
            cookies.resId = clipart.packId
            SvgRenderer.drawCookiesSimple(canvas, cookies)
        } else {
            try {
                val uri = clipart.uri
                if (!uri.isNullOrEmpty()) {
                    cookies.uri = Uri.parse(uri)
                }
                cookies.filePath = clipart.fileName
                cookies.resId = clipart.packId
                cookies.isPng=clipart.isPng
                SvgRenderer.drawCookies(canvas, cookies, callback)
            } catch (e: Exception) {
                Logger.printStackTrace(e)
                HackBitmapFactory.free(completeBmp)
                return
            }
        }

        if (AppConfig.isFullVersion) {
            MiniatureTextRenderer.drawNameBanner(clipart.id.toString(), completeBmp)
        }
    }

    override fun createBitmap(model: StickerCacheModel): Bitmap? {
        // The stored value serves as the background color; 0 falls back to the theme's sticker
        // background attribute.
        var backgroundColor = StickersStore.getInstance().getStickerPosition(model.id)
        if (backgroundColor == 0) {
            backgroundColor = UiUtils.getThemeAttrData(StudioLib.getContext(), R.attr.stickerBackgroundColor)
        }

        val size = getStickerSize()
        val bitmap = HackBitmapFactory.alloc(size, size, Bitmap.Config.ARGB_8888)
        drawSticker(bitmap, model.id, backgroundColor)

        return bitmap
    }

    /**
     * Cached until the orientation differs from the one recorded at the last computation; with
     * 1080 pixels of width and 4 columns, 0.8 * 1080 / 4 = 216 before rounding.
     */
    fun getStickerSize(): Int {
        val config = StudioLib.getContext().resources.configuration
        val isConfigChanged = orientation != config.orientation
        if (stickerSize == 0 || isConfigChanged) {
            orientation = config.orientation

            val resources = StudioLib.getContext().resources
            // 0.8f - percentage of width of screen for stickers panel
            val dpi = 0.8f * resources.displayMetrics.widthPixels / resources.getInteger(R.integer.stickers_grid_columns)
            stickerSize = NumberUtils.roundToPixels(dpi)
        }
        return stickerSize
    }

    companion object {
        private val instance = GlideProvider()

        @JvmStatic
        fun getInstance() = instance

        /**
         * Shared by every instance and keyed by sticker id; entries are only ever added, by
         * ensureColoredCookies.
         */
        private val cookiesMap = LinkedHashMap<Int, SvgCookies>()
        fun getCookies(id: Int) = cookiesMap[id]

        private val colorCallback = SvgRenderer.SvgCookiesCallback { cookies ->
            cookies.newColor = UiUtils.getThemeAttrData(StudioLib.getContext(), R.attr.stickerColor)
        }
    }
}
