/*
 * Builds AuthData and short hash strings from the subject name of the app's signing certificate.
 * createAuthData joins user id, package name and build flavor, hashes them with that name, and
 * adds the MEDIA_DATA remote-config value and a debug field. The other helpers hash a URL query
 * the same way or pass MEDIA_DATA on.
 */
package com.ixlevia.photostudio.utils.config

import app.context.StudioLib
import com.ixlevia.lib.backend.api.auth.data.AuthData
import com.ixlevia.lib.mediainfo.MediaInfo
import com.ixlevia.photostudio.utils.stats.PureAnalytics
import java.net.URL

object MediaInfoUtils {
    // Subject name of the app's signer certificate, or null when it is unavailable
    private suspend fun getMediaInfoString(): String? {
        val context = StudioLib.getContext()
        val signerCertificate = MediaInfo.getSignerCertificate(context)
        return signerCertificate?.subjectDN?.name
    }

    suspend fun createAuthData(): AuthData {
        val userId = PureAnalytics.userId
        val packageName = StudioLib.getContext().packageName
        val versionCode = StudioLib.getBuildFlavor()

        // A null userId becomes the text "null" here, and the !! when AuthData is built then
        // throws a NullPointerException.
        val rawAuthInfo = userId + packageName + versionCode
        val authInfo = createMediaInfoString(rawAuthInfo)
        val mediaData = getMediaData()

        val mediaInfoString = getMediaInfoString()
        val debugFields = mapOf("dbg1" to (mediaInfoString ?: "null"))

        return AuthData(userId!!, packageName!!, versionCode, authInfo, mediaData, debugFields)
    }

    fun passMediaInfoIfPresent(onCreated: (String) -> Unit) {
        val mediaData = getMediaData()
        if (mediaData.isNotEmpty()) {
            onCreated(mediaData)
        }
    }

    suspend fun createMediaInfoIfPossible(url: String, onCreated: (String) -> Unit) {
        val mediaInfoString = getMediaInfoString()
        val query = URL(url).query
        // A null query or certificate name is appended as "null". URL throws MalformedURLException
        // for an unparsable string, and then onCreated is not called.
        onCreated((query + mediaInfoString).hashCode().toString())
    }

    suspend fun createMediaInfoString(dataString: String): String {
        val mediaInfoString = getMediaInfoString()
        // Returns String.hashCode of the concatenation as decimal text, which may be negative,
        // such as "-1532".
        return (dataString + mediaInfoString).hashCode().toString()
    }

    /**
     * Falls back to an empty string when the key is absent, and passMediaInfoIfPresent then skips
     * its callback.
     */
    fun getMediaData(): String = StudioLib.getRemoteConfig().getString("MEDIA_DATA", "")
}
