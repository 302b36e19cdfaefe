/*
 * Drives an MraidView's page lifecycle. When a page finishes, it creates one measurement session
 * per view under the view's lock and reports load and any pending impression. Then, while the
 * state is 0, it pushes placement and geometry into the ad's mraid object, may fire the ready
 * event, and adds one close button chosen by the listener. Requests for mraid.js are served from
 * the view's local script. Every link is routed to the view rather than followed by WebView. Auth
 * challenges, SSL errors and redirect loops are all cancelled.
 */
package mraid.webview

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Message
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.HttpAuthHandler
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.annotation.MainThread
import androidx.annotation.RequiresApi
import app.enummap.BottomCloseButton
import app.enummap.CloseButtonType.BottomRoundClose
import app.enummap.CloseButtonType.RoundClose
import app.enummap.CloseButtonType.TextClose
import app.enummap.RoundCloseButton
import app.enummap.TextCloseButton
import com.iab.omid.library.addapptr.adsession.AdEvents
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Objects
import omid.OmidManager
import timer.CountdownTimer

class MraidWebViewClient(val mraidView: MraidView) : WebViewClient() {
    companion object {
        // Starts the hide/close countdowns and toggles the close button accordingly
        private fun startTimers(mraidView: MraidView) {
            // With hideOnTimer, the close button is hidden and the close countdown reuses
            // hideDelayMs. Otherwise the button shows at once and showDelayMs is used. For
            // example, with hideOnTimer false, showDelayMs 5000 and autoClose true, the button is
            // visible and a 5000 ms close timer starts.
            val delayMs: Long
            if (mraidView.hideOnTimer) {
                mraidView.hideTimer = CountdownTimer(mraidView.hideDelayMs, OnHideTimeout(mraidView), 1000)
                mraidView.hideTimer?.start()
                delayMs = mraidView.hideDelayMs
                mraidView.closeButtonView?.visibility = View.GONE
            } else {
                delayMs = mraidView.showDelayMs
                mraidView.closeButtonView?.visibility = View.VISIBLE
            }
            // No close countdown starts when the chosen delay is zero or negative, or when
            // autoClose is off.
            if (delayMs > 0 && mraidView.autoClose) {
                mraidView.closeTimer = CountdownTimer(delayMs, OnCloseTimeout(mraidView), 10)
                mraidView.closeTimer?.start()
            }
            val addOnsDelayMs = mraidView.addOnsDelayMs
            if (addOnsDelayMs > 0) {
                // This timer's reference is not stored on the view, unlike the hide and close
                // timers.
                CountdownTimer(addOnsDelayMs, AddOnsElement(mraidView), 10).start()
            }
        }

        /**
         * Pushes placement type, positions, screen size, size and supports into the mraid object.
         * It fires the state change before the ready event, then any pending viewable change, and
         * reports load as 100. The deferred path in onPageFinished also initializes visibility and
         * orientation, sets state 1, and reports load as null.
         */
        @MainThread fun fireReady(mraidView: MraidView) {
            evaluateJs(mraidView.webView, "mraid.setPlacementType('" + (if (mraidView.interstitial) "interstitial" else "inline") + "');")
            mraidView.updateCurrentPosition()
            mraidView.updateDefaultPosition()
            mraidView.updateScreenSize()
            mraidView.initializeSize()
            mraidView.initializeSupports()
            mraidView.fireStateChangeEvent()
            evaluateJs(mraidView.webView, "mraid.fireReadyEvent();")
            if (mraidView.viewableEventPending) mraidView.fireViewableChange()
            mraidView.reportLoad(100)
        }

        private fun enableDebugLogging(mraidView: MraidView) {
            evaluateJs(mraidView.webView, "mraid.logLevel = mraid.LogLevelEnum.DEBUG;")
        }
    }

    override fun onPageCommitVisible(view: WebView, url: String) {
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        // Because adSession is null-checked under the view's lock, a later page finish does not
        // create a second session once one is stored.
        synchronized(mraidView) {
            if (mraidView.adSession == null) {
                try {
                    mraidView.adSession = OmidManager.Companion.createSession(mraidView.webView)
                    mraidView.adSession?.registerAdView(mraidView.webView)
                    mraidView.adSession?.start()
                    mraidView.adEvents = AdEvents.createAdEvents(mraidView.adSession)
                    mraidView.adEvents?.loaded()
                    // An impression requested before the session existed is reported here. Both
                    // flags change only if impressionOccurred does not throw, so a failure leaves
                    // the impression pending.
                    if (!mraidView.impressionReported && mraidView.impressionPending) {
                        try {
                            mraidView.adEvents?.impressionOccurred()
                            mraidView.impressionReported = true
                            mraidView.impressionPending = false
                        } catch (e: Exception) {
                            Log.e("Sample-MRAID", "[t] Failed to report impression: $e")
                        }
                    }
                    // The close image is attached only when every earlier session step succeeded,
                    // because any exception above skips this line.
                    if (mraidView.closeImageButton != null) {
                        mraidView.attachCloseImage(mraidView.closeImageButton!!)
                    }
                } catch (e: Exception) {
                    // Session failures are logged and swallowed, so the close-button setup below
                    // still runs.
                    Log.e("Sample-MRAID", "[t] Failed to create ad session: $e")
                }
            }

        }
        // Everything in this block runs only while the state is 0. Later page finishes in other
        // states skip it.
        if (mraidView.state == 0) {
            mraidView.loaded = true
            // Without a native close button, a non-interstitial placement is reported as an empty
            // string instead of inline.
            if (mraidView.nativeCloseButton) {
                evaluateJs(mraidView.webView, "mraid.setPlacementType('" + (if (mraidView.interstitial) "interstitial" else "inline") + "');")
            } else {
                evaluateJs(mraidView.webView, "mraid.setPlacementType('" + (if (mraidView.interstitial) "interstitial" else "") + "');")
            }
            mraidView.updateDefaultPosition()
            mraidView.updateCurrentPosition()
            mraidView.updateScreenSize()
            // The ready sequence here moves the state to 1 itself, so a second finish no longer
            // passes the state-0 check.
            if (mraidView.deferredReady) {
                mraidView.initializeSize()
                mraidView.initializeVisibility()
                mraidView.initializeOrientation()
                mraidView.initializeSupports()
                mraidView.state = 1
                mraidView.fireStateChangeEvent()
                if (mraidView.viewableEventPending) mraidView.fireViewableChange()
                evaluateJs(mraidView.webView, "mraid.fireReadyEvent();")
                mraidView.reportLoad(null)
            }
            // closeButtonAdded keeps later page finishes from adding a second button. No button is
            // added at all when the view has no listener.
            if (mraidView.listener != null && !mraidView.closeButtonAdded) {
                mraidView.closeButtonAdded = true
                val closeButtonType = mraidView.listener!!.getCloseButtonType()
                val baseContext = mraidView.context
                // The type is matched by ordinal. Any unlisted type gets a round button with no
                // layout params, so the frame's defaults apply. At 320 dpi, the round button is 80
                // px square with 10 px margins.
                when (closeButtonType.ordinal) {
                    RoundClose.ordinal -> {
                        mraidView.closeButtonView = RoundCloseButton(baseContext)
                        val roundParams = FrameLayout.LayoutParams(
                            DisplayUtils.Companion.dpToPx(40f, baseContext).toInt(),
                            DisplayUtils.Companion.dpToPx(40f, baseContext).toInt()
                        )
                        val margin = DisplayUtils.Companion.dpToPx(5f, baseContext).toInt()
                        roundParams.setMargins(margin, margin, margin, margin)
                        roundParams.gravity = Gravity.START or Gravity.TOP
                        mraidView.closeButtonView!!.layoutParams = roundParams
                    }

                    TextClose.ordinal -> {
                        mraidView.closeButtonView = TextCloseButton(baseContext)
                        val textParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            DisplayUtils.Companion.dpToPx(35f, baseContext).toInt()
                        )
                        textParams.gravity = Gravity.START or Gravity.TOP
                        mraidView.closeButtonView!!.layoutParams = textParams
                    }

                    BottomRoundClose.ordinal -> {
                        mraidView.closeButtonView = BottomCloseButton(baseContext)
                        val bottomParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        bottomParams.gravity = Gravity.START or Gravity.BOTTOM
                        // This lifts the bottom button 40 dp above the frame's bottom edge, which
                        // is 80 px at 320 dpi.
                        bottomParams.setMargins(0, 0, 0, DisplayUtils.Companion.dpToPx(40f, baseContext).toInt())
                        mraidView.closeButtonView!!.layoutParams = bottomParams
                    }

                    else -> {
                        mraidView.closeButtonView = RoundCloseButton(baseContext)
                    }
                }
                // Added after the web view, so the frame draws the button on top. It starts
                // hidden, and startTimers sets its visibility 500 ms later.
                mraidView.addView(mraidView.closeButtonView)
                mraidView.closeButtonView?.setVisibility(View.GONE)
                mraidView.postDelayed({ startTimers(mraidView) }, 500)
            }
        }
        // This is checked on every page finish, whatever the state. The flag is cleared before
        // posting, so a repeated finish does not queue fireReady twice.
        if (mraidView.pendingFireReady) {
            mraidView.pendingFireReady = false
            mraidView.handler.post { fireReady(mraidView) }
        }
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
    }

    override fun onReceivedClientCertRequest(view: WebView, request: ClientCertRequest) {
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        error.errorCode
        Objects.toString(error.description)
    }

    override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
        // HTTP authentication challenges are always cancelled, so no credentials are sent.
        handler.cancel()
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
    }

    override fun onReceivedLoginRequest(view: WebView, realm: String, account: String?, args: String) {
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Cancelling stops the load instead of proceeding past the certificate error.
        handler.cancel()
    }

    @RequiresApi(26)
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // Returning true tells WebView the app has handled the renderer's death, so the app
        // process is not killed. The listener is told the view has failed.
        val listener: MRAIDListener? = mraidView.listener
        if (listener != null) {
            listener.onViewError()
        }
        return true
    }

    override fun onScaleChanged(view: WebView, oldScale: Float, newScale: Float) {
    }

    override fun onTooManyRedirects(view: WebView, cancelMsg: Message, continueMsg: Message) {
        // Sending the cancel message abandons the redirect chain.
        cancelMsg.sendToTarget()
    }

    @Deprecated("Deprecated in Java")
    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        // Any URL containing mraid.js anywhere is answered with the local script. Debug logging is
        // posted to the view's handler, because this callback runs off the main thread.
        if (url.contains("mraid.js")) {
            mraidView.handler.post { enableDebugLogging(mraidView) }
            return WebResourceResponse("application/javascript", "UTF-8", mraidView.loadMraidJs())
        }
        return null
    }

    override fun shouldOverrideKeyEvent(view: WebView, event: KeyEvent): Boolean {
        // Returning false leaves every key event to WebView.
        return false
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // Every URL returns true, so WebView never navigates by itself. Other URLs are fully
        // percent-encoded first; for example, a/b?x=1 becomes a%2Fb%3Fx%3D1.
        if (url.startsWith("mraid://")) {
            mraidView.handleMraidUrl(url)
        } else {
            try {
                val encoded = URLEncoder.encode(url, "UTF-8")
                mraidView.handleOpenUrl(encoded)
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
        }
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        super.onReceivedError(view, errorCode, description, failingUrl)
    }
}
