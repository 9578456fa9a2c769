/*
 * Runs a web login inside a dialog and reports the outcome once to the callback. show() first
 * checks that a WebView engine exists, then opens the dialog and loads the auth URL built from the
 * login params. When the page navigates to a URL the config accepts as a redirect, the URL is
 * parsed, the token response is fetched on the dialog's lifecycle scope and turned into an
 * AuthToken, and the dialog is dismissed before the callback runs. A window close reports
 * USER_CANCELLED. The optional JS interface provider is registered in setupWebView and
 * unregistered in dismiss.
 */
package com.ixtefen.sdk.android.login.web.ui

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import androidx.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.jsInterface.JsInterfaceRegistry
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.toAuthToken
import com.ixtefen.sdk.android.login.web.LoginWebRedirectUriParser
import com.ixtefen.sdk.android.login.web.model.WebAuthConfig
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.utils.CookieManagerCompat
import com.ixtefen.sdk.android.webview.BaseWebDialog
import com.ixtefen.sdk.android.webview.InternalWebView
import com.ixtefen.sdk.android.webview.WebViewCore
import com.ixtefen.sdk.android.webview.ui.WebViewErrorUI

internal open class LoginWebDialog(
    activity: Activity,
    private val loginParams: LoginParams,
    private val webAuthConfig: WebAuthConfig,
    private val jsInterfaceProvider: JsInterfaceRegistry.JsInterfaceProvider? = null,
    private val callback: Callback<AuthToken>
) : BaseWebDialog(activity), InternalWebView.OnWindowCloseListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Outside taps and the back key are both blocked, so the dialog ends only through a
        // redirect result or a window close.
        setCanceledOnTouchOutside(false) // 屏蔽触屏点击外部关闭弹窗
        setCancelable(false) // 屏蔽返回建
    }

    override fun createErrorUI(activity: Activity, webView: InternalWebView): BaseWebDialog.ErrorUI {
        return WebViewErrorUI(activity, webView)
    }

    override fun setupWebView() {
        jsInterfaceProvider?.let { JsInterfaceRegistry.registerProvider(it) }
        super.setupWebView()
        webView.apply {
            // Cache and cookies are cleared on each setup, so the login page starts without stored
            // state from an earlier session.
            clearCache(true)
            CookieManagerCompat.removeAllCookies()
            setOnWindowCloseListener(this@LoginWebDialog)
        }
    }

    override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
        if (webAuthConfig.isValidRedirectUri(url)) {
            val parser = LoginWebRedirectUriParser(url)
            // The parse and token fetch run asynchronously on the lifecycle scope, and both
            // success and failure end in onResult.
            parser.getTokenResponse(lifecycleScope) { result ->
                val tokenResult = when (result) {
                    is Result.Success -> buildToken(parser, loginParams.platformType, result.data)
                    is Result.Failure -> result
                }
                onResult(tokenResult)
            }
            // Returning true stops the WebView from loading the redirect URL itself; any other URL
            // goes to the base handling.
            return true
        }
        return super.shouldOverrideUrlLoading(webView, url)
    }

    /**
     * Open so subclasses can read extra data from the parser; the default ignores the parser and
     * leaves the conversion to toAuthToken with the platform type and
     * ACCESS_TOKEN_EXCHANGE_FAILED.
     */
    protected open fun buildToken(
        parser: LoginWebRedirectUriParser,
        platformType: Int,
        response: AuthTokenResponse
    ): Result<AuthToken> {
        return response.toAuthToken(platformType, LoginError.ACCESS_TOKEN_EXCHANGE_FAILED)
    }

    private fun onResult(result: Result<AuthToken>) {
        // Dismissing first unregisters the JS provider and closes the dialog before the caller
        // sees the result.
        dismiss()
        callback.onResult(result)
    }

    override fun onClose(bundle: Bundle?) {
        onResult(Result.Failure(CommonError.USER_CANCELLED))
    }

    override fun show() {
        if (!WebViewCore.isAvailable()) {
            // Fails with UNSUPPORTED_OPERATION without showing the dialog, so dismiss never runs
            // on this path.
            callback.onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage(null)))
            return
        }
        super.show()
        webView.loadUrl(webAuthConfig.buildAuthUrl(loginParams))
    }

    override fun dismiss() {
        super.dismiss()
        jsInterfaceProvider?.let { JsInterfaceRegistry.unregisterProvider(it) }
    }
}
