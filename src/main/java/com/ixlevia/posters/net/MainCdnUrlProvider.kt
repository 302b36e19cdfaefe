/*
 * Maps the ALTERNATIVE_CDN_URLS3 config value to a three-entry array of base URLs built from three
 * named constants. Values 1 to 4 order them in different ways, and any other value repeats the
 * primary URL.
 */
package com.ixlevia.posters.net

import com.ixlevia.photostudio.net.LegacyPlaceholder
import app.context.StudioLib as PhotoStudioLib

class MainCdnUrlProvider : LegacyPlaceholder() {
    override fun getValues() = when (PhotoStudioLib.getLibraryConfig().getInt("ALTERNATIVE_CDN_URLS3")) {
        1 -> arrayOf(primaryCdnUrl, secondaryCdnUrl, primaryCdnUrl)
        // Array(3) fills all three slots with the secondary URL.
        2 -> Array(3) { secondaryCdnUrl }
        3 -> arrayOf(primaryCdnUrl, secondaryCdnUrl, secondaryCdnUrl)
        4 -> arrayOf(tertiaryCdnUrl, primaryCdnUrl, secondaryCdnUrl)
        else -> Array(3) { primaryCdnUrl }
    }

    companion object {
        /**
         * All three constants hold the same string, so every branch returns three identical URLs.
         */
        private const val primaryCdnUrl = "http://content-host.example/"
        private const val secondaryCdnUrl = "http://content-host.example/"
        private const val tertiaryCdnUrl = "http://content-host.example/"
    }
}
