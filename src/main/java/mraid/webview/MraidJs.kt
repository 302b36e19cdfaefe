/*
 * Maps a View visibility constant to its name, using UNKNOWN for any other value. Also runs a
 * script in a WebView, ignoring a null view or an empty script and discarding the result.
 */
package mraid.webview

import android.text.TextUtils
import android.view.View
import android.webkit.WebView

fun visibilityName(visibility: Int): String {
    if (visibility != View.VISIBLE) {
        if (visibility == View.INVISIBLE) {
            return "INVISIBLE"
        }
        return if (visibility != View.GONE) "UNKNOWN" else "GONE"
    }
    return "VISIBLE"
}

fun evaluateJs(webView: WebView?, script: String?) {
    if (webView != null && !TextUtils.isEmpty(script)) {
        webView.evaluateJavascript(script!!) { }
    }
}
