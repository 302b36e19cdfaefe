// Stand-in for the MRAID ad view of the RTB ad SDK (see app/core/SdkCore.kt), whose core is not in
// the tree: a frame holding a web view with the ad's markup, and the state the views in
// mraid/webview read.
package mraid.webview

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import java.util.Timer

interface MRAIDListener {
    fun onViewError()
}

interface MRAIDConfig

interface FullscreenConfig {
    fun setCloseDelay(delay: Int)
}

@SuppressLint("ViewConstructor", "SetJavaScriptEnabled")
open class MraidView(
    context: Context,
    private val content: String?,
    val interstitial: Boolean,
    val supportedNativeFeatures: ArrayList<String?>,
    val listener: MRAIDListener?,
    val mraidConfig: MRAIDConfig?,
    val isFullscreen: Boolean,
) : FrameLayout(context), FullscreenConfig {
    var webView: WebView? = null
    var state = 0
    var mPendingTimer: Timer? = null
    var laidOutForMraidView = false
    var closeImageButton: ImageButton? = null
    var closeButton: Button? = null
        private set
    var useCustomClose = false
    var closeDelay = 0
        private set

    init {
        attachWebView(WebView(context))
    }

    open fun attachWebView(webView: WebView) {
        this.webView = webView
        webView.settings.javaScriptEnabled = true
        webView.loadDataWithBaseURL(null, content.orEmpty(), "text/html", "UTF-8", null)
    }

    open fun onShown() {
    }

    fun attachCloseButton(button: Button) {
        closeButton = button
    }

    override fun setCloseDelay(delay: Int) {
        closeDelay = delay
    }

    fun destroy() {
        webView?.destroy()
        webView = null
    }
}
