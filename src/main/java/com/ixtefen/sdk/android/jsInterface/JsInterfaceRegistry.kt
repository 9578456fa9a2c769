/*
 * The providers of the JS bridges that every InternalWebView adds when it is built. The SDK's own
 * bridges (msdk, msdkWebView) are always provided; screens register and unregister their own
 * providers around the web views they create.
 */
package com.ixtefen.sdk.android.jsInterface

import com.ixtefen.sdk.android.webview.InternalWebView
import java.util.concurrent.CopyOnWriteArrayList

object JsInterfaceRegistry {

    fun interface JsInterfaceProvider {
        fun provide(webView: InternalWebView): List<JsInterface>
    }

    private val builtInProvider = JsInterfaceProvider { webView ->
        listOf(MSDKJsInterface(webView), WebViewJsInterface(webView))
    }

    private val providers = CopyOnWriteArrayList(listOf(builtInProvider))

    fun registerProvider(provider: JsInterfaceProvider) {
        providers.addIfAbsent(provider)
    }

    fun unregisterProvider(provider: JsInterfaceProvider) {
        providers.remove(provider)
    }

    fun providers(): Collection<JsInterfaceProvider> = providers
}
