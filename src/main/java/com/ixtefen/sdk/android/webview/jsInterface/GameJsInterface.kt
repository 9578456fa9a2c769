/*
 * Bridges calls from page JavaScript to Kotlin listeners for one named interface on one WebView.
 * The WebView invokes call on a background thread, not the main thread. call packs the arguments
 * into a WebViewJsMessage and moves to the main dispatcher of the borrowed scope before passing
 * the message to every registered callback. Equality and hashing use only the name.
 */
package com.ixtefen.sdk.android.webview.jsInterface

import android.webkit.JavascriptInterface
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * JavaScript interface object exposed to the WebView by Game devs.
 * Implements [CoroutineScope] for making callbacks to the interface in the [Dispatchers.Main] dispatcher.
 */
class GameJsInterface(
    scope: CoroutineScope,
    private val webViewId: Int,
    val name: String
): CoroutineScope by scope
{

    // Copy-on-write, so the forEach in call iterates a snapshot even if callbacks are added or
    // removed from other threads at the same time.
    private val callbacks = CopyOnWriteArrayList<WebViewJsInterfaceCallback>()

    /**
     * Add a callback for when this interface is called from the JavaScript, if the callback is not present.
     *
     * @param[callback] [WebViewJsInterfaceCallback]
     */
    fun addCallback(callback: WebViewJsInterfaceCallback) {
        // addIfAbsent compares with equals, so registering the same callback twice leaves one
        // entry, and it runs once per call.
        callbacks.addIfAbsent(callback)
    }

    /**
     * Remove a callback for when this interface is called from the JavaScript.
     *
     * @param[callback] [WebViewJsInterfaceCallback]
     */
    fun removeCallback(callback: WebViewJsInterfaceCallback) {
        callbacks.remove(callback)
    }

    /**
     * Two [GameJsInterface] are equal if their names are the same.
     */
    override fun equals(other: Any?): Boolean {
        // webViewId takes no part, so interfaces with the same name on different WebViews compare
        // equal; WebViewJsManager keeps one set per WebView, so in practice this only removes
        // duplicates within one WebView.
        return other is GameJsInterface && name == other.name
    }

    /**
     * Generate the hash from the interface name.
     */
    override fun hashCode(): Int {
        return name.hashCode()
    }

    /**
     * The JavaScript will call this interface.
     *
     * @param[messageId] Identifier of the message.
     * @param[params] Parameters for the call.
     * @param[callbackFunctionName] Name of the JavaScript callback function.
     */
    @JavascriptInterface
    fun call(messageId: String, params: String, callbackFunctionName: String) {
        // With no listeners the call is dropped without launching a coroutine, so calls made
        // before the first addCallback are lost.
        if (callbacks.isEmpty()) {
            return
        }

        val message = WebViewJsMessage(webViewId, name, messageId, params, callbackFunctionName)
        // call returns to JavaScript before the listeners run; they run on the main thread in
        // registration order.
        launch(Dispatchers.Main) {
            callbacks.forEach { it.onCall(message) }
        }
    }
}
