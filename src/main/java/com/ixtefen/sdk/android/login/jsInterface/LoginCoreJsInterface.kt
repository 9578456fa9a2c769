/*
 * Exposes a login entry point to page JavaScript under the name msdkAccount, handing the login to
 * the native secondary-login handler whose platformType matches the request.
 */
package com.ixtefen.sdk.android.login.jsInterface

import android.os.Bundle
import android.webkit.JavascriptInterface
import com.ixtefen.sdk.android.jsInterface.JsInterface
import com.ixtefen.sdk.android.login.handler.SecondaryLoginAuthHandler
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.webview.InternalWebView

internal class LoginCoreJsInterface(
    private val webView: InternalWebView,
    private val secondaryLoginAuthHandlers: List<SecondaryLoginAuthHandler>,
    private val onFailure: (MSDKError) -> Unit,
) : JsInterface {

    override val name: String = "msdkAccount"

    @JavascriptInterface
    fun login(platformType: Int) {
        // JavascriptInterface methods are called off the main thread, so the work is posted to the
        // WebView's thread.
        webView.post {
            val handler = secondaryLoginAuthHandlers.find { it.platformType == platformType }
            if (handler != null) {
                val bundle = Bundle().apply { putBoolean(CLOSE_WEBVIEW_BY_SECONDARY_LOGIN, true) }
                // The window is closed before authorization starts, with a bundle flag marking the
                // close as caused by secondary login.
                webView.closeWindow(bundle)
                handler.authorize(LoginParams(platformType))
            } else {
                onFailure(CommonError.UNSUPPORTED_OPERATION)
            }
        }
    }

    companion object {
        const val CLOSE_WEBVIEW_BY_SECONDARY_LOGIN = "CLOSE_WEBVIEW_BY_SECONDARY_LOGIN"
    }
}
