/*
 * Single-method listener, usable as a lambda, that receives each JavaScript call to a game
 * interface.
 */
package com.ixtefen.sdk.android.webview.jsInterface

fun interface WebViewJsInterfaceCallback {

    /**
     * JavaScript interface callback in the [Dispatchers.Main] dispatcher.
     *
     * @param[message] [WebViewJsMessage]
     */
    fun onCall(message: WebViewJsMessage)
}
