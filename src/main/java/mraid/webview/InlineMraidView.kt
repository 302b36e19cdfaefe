/*
 * Builds the inline MRAID view with both base-class flags set to false. It gives the web view a
 * transparent background and fills the frame with it. If no web view exists, it tells the listener
 * through onViewError instead.
 */
package mraid.webview

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.annotation.NonNull
import androidx.annotation.Nullable

@SuppressLint("ViewConstructor")
class InlineMraidView(@NonNull context: Context, content: String?, @NonNull supportedNativeFeatures: ArrayList<String?>, @Nullable listener: MRAIDListener?, @Nullable mraidConfig: MRAIDConfig?) : MraidView(context, content, false, supportedNativeFeatures, listener, mraidConfig, false) {
    override fun attachWebView(webView: WebView) {
        // State is set to 2 before the base attach runs, so anything read during that attach
        // already sees 2.
        state = 2
        super.attachWebView(webView)
    }
    init {
        val webView = webView
        if (webView != null) {
            webView.setBackgroundColor(0)
            addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        } else if (listener != null) {
            listener.onViewError()
        }
    }
}
