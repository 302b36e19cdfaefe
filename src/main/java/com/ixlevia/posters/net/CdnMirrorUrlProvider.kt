/*
 * Returns three base URLs chosen by the ALTERNATIVE_CDN_URLS3 library config value. Values 1 to 4
 * mix the two mirrors and the CDN host in different orders, and any other value gives the first
 * mirror three times.
 */
package com.ixlevia.posters.net

import com.ixlevia.photostudio.net.LegacyPlaceholder
import app.context.StudioLib as PhotoStudioLib

class CdnMirrorUrlProvider : LegacyPlaceholder() {
    override fun getValues() = when (PhotoStudioLib.getLibraryConfig().getInt("ALTERNATIVE_CDN_URLS3")) {
        2 -> arrayOf("http://cdn.content-host.example/", "http://cdn.content-host.example/", "http://cdn.content-host.example/")
        3 -> arrayOf("http://mirror-one.example/", "http://cdn.content-host.example/", "http://cdn.content-host.example/")
        4 -> arrayOf("http://mirror-two.example/", "http://mirror-one.example/", "http://cdn.content-host.example/")
        // Every branch yields exactly three entries, whichever value is configured.
        1 -> arrayOf("http://mirror-one.example/", "http://cdn.content-host.example/", "http://mirror-one.example/")
        else -> arrayOf("http://mirror-one.example/", "http://mirror-one.example/", "http://mirror-one.example/")
    }

    companion object
}
