/*
 * Opens each requested URL in a new WebViewActivity, reporting it as handled only when that start
 * succeeds.
 */
package com.ixtefen.sdk.android.webview

import android.webkit.WebView
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.webview.ui.WebViewActivity

internal class WebViewExternalUrlCallback : WebViewUrlCallback {

    override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
        return WebViewActivity.start(webView.context, url) is Result.Success
    }
}
