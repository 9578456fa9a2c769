/*
 * Receives the console messages of a page; true means the message was handled.
 */
package com.ixtefen.sdk.android.webview

import android.webkit.ConsoleMessage
import android.webkit.WebView

fun interface WebViewConsoleCallback {
    fun onConsoleMessage(webView: WebView, consoleMessage: ConsoleMessage): Boolean
}
