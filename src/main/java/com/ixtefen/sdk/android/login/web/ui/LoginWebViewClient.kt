/*
 * Watches the web login page: a navigation to the redirect uri goes to the callback instead of
 * loading, and a failed load of the page itself ends the login with an error.
 */
package com.ixtefen.sdk.android.login.web.ui

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.web.model.WebAuthConfig
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError

open class LoginWebViewClient(
    private val config: WebAuthConfig,
    private val callback: Callback,
) : WebViewClient() {

    interface Callback {
        fun onReceivedError(error: MSDKError)
        fun handleRedirectUri(url: String)
        fun onResult(result: Result<AuthToken>)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        shouldOverrideUrlLoading(view, request.url.toString())

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        if (config.isValidRedirectUri(url)) {
            callback.handleRedirectUri(url)
            return true
        }
        return false
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Only the page itself failing ends the login; a failed image or script does not.
        if (request.isForMainFrame) {
            callback.onReceivedError(CommonError.NETWORK_EXCEPTION withCauseMessage error.description?.toString())
        }
    }
}
