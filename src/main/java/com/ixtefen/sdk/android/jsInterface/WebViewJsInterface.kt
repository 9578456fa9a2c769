/*
 * Lets page JavaScript close the hosting web view or report that its front end failed to start.
 * Both calls hand the work to the view's thread with post, because JavaScript interface methods
 * are invoked on a background thread.
 */
package com.ixtefen.sdk.android.jsInterface

import android.webkit.JavascriptInterface
import com.ixtefen.sdk.android.webview.InternalWebView

internal class WebViewJsInterface(private val webView: InternalWebView) : JsInterface {

    @BuiltInJsInterfaceName
    override val name: String = BuiltInJsInterfaceName.MSDK_WEB_VIEW

    @JavascriptInterface
    fun close(messageId: String, callbackFunctionName: String) {
        webView.post { webView.closeWindow() }
        // The success reply is sent right after the close is queued, before closeWindow has
        // actually run.
        JsCallback(webView, callbackFunctionName, messageId).onResult(true)
    }

    @JavascriptInterface
    fun onInitializeFailed() {
        webView.post { webView.onFrontEndLoadError() }
    }
}
