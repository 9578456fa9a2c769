/*
 * Default URL routing of SDK web views: web pages load in the WebView, any other scheme (intent:,
 * market:, tel:, mailto: ...) goes to the app that handles it.
 */
package com.ixtefen.sdk.android.webview

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.ixtefen.sdk.android.exts.startActivitySafely

internal class WebViewUrlLoader : WebViewUrlCallback {

    override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
        val scheme = Uri.parse(url).scheme?.lowercase()
        if (scheme == null || scheme in WEB_SCHEMES) {
            return false
        }
        val intent = if (scheme == "intent") {
            runCatching { Intent.parseUri(url, Intent.URI_INTENT_SCHEME) }.getOrNull() ?: return true
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
        }
        webView.context.startActivitySafely(intent)
        return true
    }

    private companion object {
        val WEB_SCHEMES = setOf("http", "https", "about", "data", "javascript", "file", "blob")
    }
}
