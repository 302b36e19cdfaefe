/*
 * Logs a sticker that failed to open, with a new NullPointerException, the remote SAVE_ON_SDCARD2
 * value, the cookie's path, URI, id and image flag, and the app data directory.
 */
package com.ixlevia.photostudio.utils

import app.context.StudioLib
import com.ixlevia.photostudio.data.cookies.SvgCookies
import logging.Logger

object StickerSaveLogger {
    @JvmStatic
    fun logStickerSaveError(cookies: SvgCookies) {
        Logger.error(
            NullPointerException("Can't open sticker"),
            "save_on_sd_card %s, filePath %s, uri %s, dataDir %s, id %s, isImage %s",
            StudioLib.getRemoteConfig().getInt("SAVE_ON_SDCARD2"),
            cookies.filePath,
            cookies.uri?.toString() ?: "",
            FileIOTools.getDataDir(StudioLib.getAppContext()),
            cookies.id,
            cookies.isImage
        )
    }
}
