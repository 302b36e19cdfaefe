package com.ixlevia.photostudio.utils

import com.ixlevia.photostudio.data.cookies.SvgCookies
import app.context.StudioLib as AppHolder

object SvgCookieReporter {
    @JvmStatic
    fun reportStickerError(cookies: SvgCookies) {
        ErrorReporter.logInt("save_on_sd_card", AppHolder.getLibraryConfig().getInt("SAVE_ON_SDCARD2"))
        ErrorReporter.logKeyValue("filePath", cookies.filePath)
        ErrorReporter.logKeyValue("uri", cookies.uri?.toString().orEmpty())
        ErrorReporter.logKeyValue("dataDir", FileIOTools.getDataDir(AppHolder.getContext()))
        ErrorReporter.logInt("id", cookies.id)
        ErrorReporter.logBoolean("isPng", cookies.isPng)
        ErrorReporter.logException(NullPointerException("Can't open sticker"))
    }
}
