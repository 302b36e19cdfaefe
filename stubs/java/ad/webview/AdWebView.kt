// Stand-in for the VIS.X ad SDK's MRAID web view (see
// com/yoc/visx/sdk/adview/container/VisxAdViewContainer.kt).
package ad.webview

import android.content.Context
import android.webkit.WebView

open class AdWebView(context: Context) : WebView(context) {
    fun runScript(script: String) {
        evaluateJavascript(script, null)
    }

    /** Tells the creative about an event through the MRAID bridge. */
    fun fireEvent(event: String) {
        runScript("mraid.fireEvent('$event');")
    }
}
