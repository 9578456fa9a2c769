/*
 * Declares the WebView JavaScript operations: running a script and passing its result to a
 * callback, and managing game-defined interfaces and their listeners, each addressed by WebView id
 * plus interface name. A script waits until the page has finished loading, and removal touches
 * only game-specific interfaces, leaving built-in ones in place.
 */
package com.ixtefen.sdk.android.webview.jsInterface

import com.ixtefen.sdk.android.Callback

interface IWebViewJsManager {
    /**
     * Runs [javascriptCode] on the specified WebView [webViewId].
     * If the webview is loading, this will wait for it to finish loading.
     */
    fun runJavascript(
        webViewId: Int,
        javascriptCode: String,
        callback: Callback<String>
    )

    /**
     * Removes a game-specific JavaScript interface named [name] from the specified WebView [webViewId].
     * Note that this will not affect built-in JavaScript interfaces.
     */
    fun removeJavascriptInterface(
        webViewId: Int,
        name: String
    )

    /**
     * Adds a [callback] for when the JavaScript interface [name] on the specified WebView [webViewId] is called.
     */
    fun addJavascriptInterfaceCallback(
        webViewId: Int,
        name: String,
        callback: WebViewJsInterfaceCallback
    )

    /**
     * Removes a [callback] for when the JavaScript interface [name] on the specified WebView [webViewId] is called.
     */
    fun removeJavascriptInterfaceCallback(
        webViewId: Int,
        name: String,
        callback: WebViewJsInterfaceCallback
    )
}
