/*
 * Page-load events of one WebView, as WebViewCore's client and chrome client report them. Every
 * method has an empty default, so an implementation overrides only what it needs.
 */
package com.ixtefen.sdk.android.webview

import android.graphics.Bitmap
import android.webkit.WebView

interface WebViewLoadCallback {
    fun onProgressChanged(webView: WebView, newProgress: Int) {}

    fun onLoadResource(webView: WebView, url: String) {}

    fun onPageStarted(webView: WebView, url: String, favicon: Bitmap?) {}

    fun onPageFinished(webView: WebView, url: String) {}

    fun onReceiveError(webView: WebView, errorCode: Int, description: String, failingUrl: String) {}

    /**
     * True keeps the WebView from loading [url] itself.
     */
    fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean = false
}
