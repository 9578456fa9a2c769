/*
 * Answers one call of a page to a JS bridge: onResult serialises the data to JSON and calls the
 * page's function callbackFunctionName(messageId, data) on the web view's thread.
 */
package com.ixtefen.sdk.android.jsInterface

import com.ixtefen.sdk.android.gson.GsonFactory
import com.ixtefen.sdk.android.webview.WebViewCore

class JsCallback(
    private val webViewCore: WebViewCore,
    private val callbackFunctionName: String,
    private val messageId: String,
) {
    fun onResult(data: Any?) {
        val gson = GsonFactory.gson
        val script = "$callbackFunctionName(${gson.toJson(messageId)}, ${gson.toJson(data)});"
        // Bridge methods run on a background thread, and evaluateJavascript needs the view's.
        webViewCore.post { webViewCore.evaluateJavascript(script, null) }
    }
}
