/*
 * Decides whether a URL about to load in a WebView is handled elsewhere (true) or loaded there.
 */
package com.ixtefen.sdk.android.webview

import android.webkit.WebView

interface WebViewUrlCallback {
    fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean
}
