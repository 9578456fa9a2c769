/*
 * Passes a page's console lines to the log listener of its web view id.
 */
package com.ixtefen.sdk.android.webview.manager

import android.webkit.ConsoleMessage
import android.webkit.WebView
import com.ixtefen.sdk.android.webview.WebViewConsoleCallback

internal class WebViewConsoleLogCallback(
    private val webViewId: Int,
    private val logListenerManager: WebViewLogListenerManager,
) : WebViewConsoleCallback {

    override fun onConsoleMessage(webView: WebView, consoleMessage: ConsoleMessage): Boolean {
        logListenerManager.logConsole(
            webViewId,
            "[${consoleMessage.messageLevel()}] ${consoleMessage.message()} (${consoleMessage.sourceId()}:${consoleMessage.lineNumber()})"
        )
        // Not consumed, so the WebView still writes it to its own log.
        return false
    }
}
