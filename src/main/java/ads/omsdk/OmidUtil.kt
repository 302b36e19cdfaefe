/*
 * Produces ad HTML with the OM SDK JavaScript asset embedded as an inline script tag. The asset is
 * read in full, wrapped in a script element, and then tried against a fixed sequence of
 * after/before insertion patterns. The ranges of HTML comments in the creative are computed once
 * and passed to every attempt. The first attempt that returns true supplies the result, and if
 * none succeeds the script is simply prepended. An asset read failure is logged remotely and
 * rethrown as UnsupportedOperationException.
 */
package ads.omsdk

import android.text.TextUtils
import android.util.Log
import com.yoc.visx.sdk.logger.LogType
import com.yoc.visx.sdk.logger.VisxLogLevel
import html.HtmlScriptInjector
import java.io.IOException
import logging.VisxLogger
import visx.AdManager

object OmidUtil {

    @JvmStatic
    fun buildOmidHtml(manager: AdManager, html: String?): String {
        try {
            // available() sizes the buffer and a single read fills it, and the string is cut to
            // the bytes actually read; use closes the stream even when reading throws.
            val omidJs = manager.context.assets?.open("visx/omsdk-v1.js").use { stream ->
                val size = stream?.available()
                val buffer = ByteArray(size!!)
                val read = stream!!.read(buffer)
                String(buffer, 0, read)
            }
            val script = "<script type=\"text/javascript\">$omidJs</script>"
            // This check runs after the asset is read, so a missing asset surfaces as IOException
            // before empty HTML is noticed; the IllegalArgumentException is not caught here.
            if (TextUtils.isEmpty(html)) {
                throw IllegalArgumentException("HTML is null or empty")
            }
            val creative = html!!

            // Collect the [start, end] ranges of HTML comments, an unterminated one runs to the end
            val commentRanges = ArrayList<IntArray>()
            val length = creative.length
            var index = 0
            while (index < length) {
                val commentStart = creative.indexOf("<!--", index)
                if (commentStart >= 0) {
                    val commentEnd = creative.indexOf("-->", commentStart)
                    if (commentEnd >= 0) {
                        commentRanges.add(intArrayOf(commentStart, commentEnd))
                        index = commentEnd + 3
                        continue
                    }
                    commentRanges.add(intArrayOf(commentStart, length))
                }
                // Reached when no further "<!--" exists or the last comment is unterminated,
                // ending the scan. For "a<!--b-->c" the range is [1,6], where 6 is where "-->"
                // starts, and the scan resumes at 9.
                index = length
            }
            val comments = commentRanges.toTypedArray()

            // Capacity covers the script plus the creative, with 16 chars of slack.
            val builder = StringBuilder(script.length + creative.length + 16)
            // Short-circuit order matters: primary, secondary, then tertiary pattern pairs (after
            // before before), then the fallback before-pattern; later patterns are never tried
            // once one succeeds.
            return if (
                HtmlScriptInjector.injectAfterMatch(creative, builder, HtmlScriptInjector.primaryAfterPattern, script, comments) ||
                HtmlScriptInjector.injectBeforeMatch(creative, builder, HtmlScriptInjector.primaryBeforePattern, script, comments) ||
                HtmlScriptInjector.injectAfterMatch(creative, builder, HtmlScriptInjector.secondaryAfterPattern, script, comments) ||
                HtmlScriptInjector.injectBeforeMatch(creative, builder, HtmlScriptInjector.secondaryBeforePattern, script, comments) ||
                HtmlScriptInjector.injectAfterMatch(creative, builder, HtmlScriptInjector.tertiaryAfterPattern, script, comments) ||
                HtmlScriptInjector.injectBeforeMatch(creative, builder, HtmlScriptInjector.tertiaryBeforePattern, script, comments) ||
                HtmlScriptInjector.injectBeforeMatch(creative, builder, HtmlScriptInjector.fallbackBeforePattern, script, comments)
            ) {
                builder.toString()
            } else {
                // No pattern matched, so the script goes ahead of the whole creative.
                script + creative
            }
        } catch (e: IOException) {
            val message = "Omid resource not found. Exception:" + Log.getStackTraceString(e)
            VisxLogger.log(
                LogType.REMOTE_LOGGING,
                "OMSDKUtil",
                "OMSessionFailed : $message",
                VisxLogLevel.INFO,
                "sendOMSDKImpression",
                manager
            )
            // The cause is kept on the rethrown exception after the remote log entry is sent.
            throw UnsupportedOperationException("Omid resource not found", e)
        }
    }
}
