/*
 * Opens the web login page in the login screen's WebView.
 */
package com.ixtefen.sdk.android.login.web.ui

import com.ixtefen.sdk.android.exts.loadUrlWithAutoSwitch
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.web.model.WebAuthConfig
import com.ixtefen.sdk.android.webview.InternalWebView

/**
 * Returns once the start page is requested; no login result is read here.
 */
internal suspend fun loginWebAuthFlow(
    webView: InternalWebView,
    config: WebAuthConfig,
    params: LoginParams,
    activity: LoginWebAuthActivity,
) {
    // The URL given to the WebView is authUrl followed by the config's params and redirect_uri.
    webView.loadUrlWithAutoSwitch(config.buildAuthUrl(params))
}
