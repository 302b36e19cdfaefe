/*
 * Android helpers for the ad code: reading an app's display name, hiding the keyboard for an ad
 * web view, and opening a URL in an external app. openUrl logs the outcome remotely and writes an
 * extra MRAID entry when isMraid is set, on both success and failure.
 */
package app.quanorel

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.inputmethod.InputMethodManager
import app.quanorel.logging.VisxLogger
import app.quanorel.manager.AdManager
import app.quanorel.view.AdWebView
import com.yoc.visx.sdk.logger.LogType
import com.yoc.visx.sdk.logger.VisxLogLevel

object AndroidUtils {
    /**
     * Returns the name of a Context's App
     */
    @JvmStatic
    fun getAppName(context: Context?): String? {
        val applicationInfo = context?.applicationInfo
        // A null context also gives 0 here, so the first branch returns the text "null" rather
        // than null. A label id of 0 means the label is a plain string in nonLocalizedLabel.
        val stringId = applicationInfo?.labelRes ?: 0
        return if (stringId == 0) {
            "${applicationInfo?.nonLocalizedLabel}"
        } else {
            context?.getString(stringId)
        }
    }

    /**
     * Hides soft-keyboard
     */
    @JvmStatic
    fun hideKeyboard(context: Context, webView: AdWebView) {
        // Any exception, such as a failed cast, is caught and ignored, so the call does nothing
        // instead of failing.
        try {
            val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(webView.windowToken, 0)
        } catch (ignore: Exception) {
        }
    }

    @JvmStatic
    fun openUrl(adManager: AdManager, url: String, isMraid: Boolean): Boolean {
        try {
            // ACTION_VIEW lets the system choose the handling app. startActivity throws when no
            // app can handle the intent, which reaches the catch and returns false.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            adManager.getContext().startActivity(intent)

            if (isMraid) {
                VisxLogger.log(
                    LogType.REMOTE_LOGGING,
                    "Util",
                    "MraidOpenSuccess Additional info: $url",
                    VisxLogLevel.DEBUG,
                    "canOpenURLInBrowser()",
                    adManager,
                )
            }

            // Logged on every success, after the MRAID entry when one was written.
            VisxLogger.log(
                LogType.REMOTE_LOGGING,
                "Util",
                "LandingPageSuccess URL: $url",
                VisxLogLevel.DEBUG,
                "canOpenURLInBrowser()",
                adManager,
            )
        } catch (ex: Exception) {
            if (isMraid) {
                VisxLogger.log(
                    LogType.REMOTE_LOGGING,
                    "Util",
                    "MraidOpenFailed Additional info: $url Exception: ${Log.getStackTraceString(ex)}",
                    VisxLogLevel.INFO,
                    "canOpenURLInBrowser()",
                    adManager,
                )
            }

            VisxLogger.log(
                LogType.REMOTE_LOGGING,
                "Util",
                "LandingPageFailed Additional info: $url Exception: ${Log.getStackTraceString(ex)}",
                VisxLogLevel.INFO,
                "canOpenURLInBrowser()",
                adManager,
            )

            // Only return false in case the specified url can't be opened in the Browser.
            return false
        }

        return true
    }
}
