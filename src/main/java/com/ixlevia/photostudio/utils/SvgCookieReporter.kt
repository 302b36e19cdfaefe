/*
 * Records diagnostics for a sticker that failed to open. It sets keys from the library config, the
 * cookies and the data directory, then logs a NullPointerException.
 */
package com.ixlevia.photostudio.utils

import com.ixlevia.photostudio.data.cookies.SvgCookies
import app.context.StudioLib

object SvgCookieReporter {
    @JvmStatic
    fun reportStickerError(cookies: SvgCookies) {
        LogFacade.setIntKey("save_on_sd_card", StudioLib.getLibraryConfig().getInt("SAVE_ON_SDCARD2"))
        LogFacade.setStringKey("filePath", cookies.filePath)
        // A null uri is recorded as an empty string.
        LogFacade.setStringKey("uri", cookies.uri?.toString().orEmpty())
        LogFacade.setStringKey("dataDir", FileIOTools.getDataDir(StudioLib.getContext()))
        LogFacade.setIntKey("id", cookies.id)
        LogFacade.setBooleanKey("isPng", cookies.isImage)
        LogFacade.logException(NullPointerException("Can't open sticker"))
    }
}
