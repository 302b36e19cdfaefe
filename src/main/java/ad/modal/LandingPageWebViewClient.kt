/*
 * Keeps every navigation inside the same WebView: both shouldOverrideUrlLoading overloads load the
 * requested URL into that view themselves and return true, so the system does not handle the URL.
 */
package ad.modal

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class LandingPageWebViewClient : WebViewClient() {

    override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
        webView.loadUrl(url)
        return true
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        val url = request.url.toString()
        view.loadUrl(url)
        return true
    }
}
