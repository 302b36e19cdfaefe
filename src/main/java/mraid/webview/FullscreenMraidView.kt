/*
 * Builds the fullscreen MRAID view, hosted by a fullscreen activity, with both base-class flags
 * set to true. On construction it paints its web view opaque black, the ARGB value of the mask
 * constant, and adds it. Attaching a web view marks the view as laid out. When shown, it can move
 * the state forward before the base handling runs.
 */
package mraid.webview

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.annotation.NonNull
import androidx.annotation.Nullable
import androidx.core.view.ViewCompat
import com.rtb.sdk.internal.adformats.fullscreen.RTBFullscreenActivity

@SuppressLint("ViewConstructor")
class FullscreenMraidView(@NonNull context: RTBFullscreenActivity, content: String?, @NonNull supportedNativeFeatures: ArrayList<String?>, @Nullable listener: MRAIDListener?, @Nullable mraidConfig: MRAIDConfig?) : MraidView(context, content, true, supportedNativeFeatures, listener, mraidConfig, true) {
    override fun attachWebView(webView: WebView) {
        super.attachWebView(webView)
        laidOutForMraidView = true
    }

    override fun onShown() {
        // Only a view still in state 1 with no pending timer moves to state 4. Any other state is
        // passed to the base show handling unchanged.
        if (state == 1 && mPendingTimer == null) {
            state = 4
        }
        super.onShown()
    }

    init {
        val webView = webView
        if (webView != null) {
            webView.setBackgroundColor(ViewCompat.MEASURED_STATE_MASK)
        }
        addView(webView)
    }
}
