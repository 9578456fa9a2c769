/*
 * Exposes to page JavaScript a query for the native API version, answering through a JsCallback
 * bound to the caller's message id and callback function name.
 */
package com.ixtefen.sdk.android.jsInterface

import android.webkit.JavascriptInterface
import com.ixtefen.sdk.android.webview.InternalWebView

class MSDKJsInterface(private val webView: InternalWebView) : JsInterface {

    companion object {
        private const val API_VERSION = 1
    }

    @BuiltInJsInterfaceName
    override val name = BuiltInJsInterfaceName.MSDK

    /**
     * This API is for javascript to query native api version.
     */
    @JavascriptInterface
    fun getApiVersion(messageId: String, callbackFunctionName: String) {
        // Answers at once with API_VERSION, currently 1.
        JsCallback(webView, callbackFunctionName, messageId).onResult(API_VERSION)
    }
}
