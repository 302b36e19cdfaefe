/*
 * Chrome client for an MRAID view that keeps page JavaScript from opening native UI. Alerts,
 * confirms and prompts are cancelled. Close-window, permission, custom-view and progress callbacks
 * take no further action. Console messages with text are consumed, and the database quota stays at
 * its current value.
 */
package mraid.webview

import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import android.webkit.WebView
import java.util.Objects

class MraidChromeClient(val mraidView: MraidView) : WebChromeClient() {
    override fun onCloseWindow(window: WebView) {
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        // A null message returns false so WebView falls back to its default handling. Any message
        // with text returns true and counts as handled.
        val message = consoleMessage.message() ?: return false

        val sb = StringBuilder()
        sb.append(message)
        sb.append(if (consoleMessage.sourceId() == null) "" else " at " + consoleMessage.sourceId())
        sb.append(":" + consoleMessage.lineNumber())
        return true
    }

    override fun onExceededDatabaseQuota(url: String, databaseIdentifier: String, quota: Long, estimatedDatabaseSize: Long, totalQuota: Long, quotaUpdater: WebStorage.QuotaUpdater) {
        // Passing back the current quota, not the estimated size, leaves the database limit
        // unchanged.
        quotaUpdater.updateQuota(quota)
    }

    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        // Cancelling and returning true suppresses the dialog. The page sees the alert dismissed,
        // a confirm answered false, and a prompt answered null.
        result.cancel()
        return true
    }

    override fun onJsBeforeUnload(view: WebView, url: String, message: String, result: JsResult): Boolean {
        return true
    }

    override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
        result.cancel()
        return true
    }

    override fun onJsPrompt(view: WebView, url: String, message: String, defaultValue: String, result: JsPromptResult): Boolean {
        result.cancel()
        return true
    }

    override fun onJsTimeout(): Boolean {
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest) {
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        Objects.toString(mraidView.webView)
        Objects.toString(mraidView)
    }

    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
    }
}
