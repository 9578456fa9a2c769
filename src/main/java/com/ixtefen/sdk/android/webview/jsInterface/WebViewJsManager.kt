/*
 * Implements the WebView JavaScript operations on top of the factory, which resolves ids to
 * WebViews, and the state manager, which reports loading and queues page actions.
 * createJsInterfaces records the GameJsInterface objects for a WebView. The callback and removal
 * methods find only interfaces recorded there and do nothing for unknown names. Work touching a
 * WebView runs on the main dispatcher, and the concurrent registry lets the other methods be
 * called from any thread.
 */
package com.ixtefen.sdk.android.webview.jsInterface

import android.webkit.WebView
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.jsInterface.BuiltInJsInterfaceName
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.webview.manager.WebViewFactory
import com.ixtefen.sdk.android.webview.manager.WebViewStateManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class WebViewJsManager(
    private val factory: WebViewFactory,
    private val stateManager: WebViewStateManager,
    scope: CoroutineScope
): CoroutineScope by scope, IWebViewJsManager {

    /**
     * For each WebView id, the game interfaces created for it; each set holds one interface per
     * name, through GameJsInterface.equals.
     */
    private val jsInterfaces = ConcurrentHashMap<Int, CopyOnWriteArraySet<GameJsInterface>>()

    override fun runJavascript(
        webViewId: Int,
        javascriptCode: String,
        callback: Callback<String>
    ) {
        // immediate runs inline when the caller is already on the main thread instead of posting,
        // so WebView access stays on the main thread.
        launch(Dispatchers.Main.immediate) {
            val webView = factory.getWebView(webViewId)
            if (webView == null) {
                val e = CommonError.JAVASCRIPT_ERROR withCauseMessage "WebView $webViewId not found"
                callback.onResult(Result.Failure(e))
                return@launch
            }

            if (!stateManager.isLoading(webViewId)) {
                runJavascript(webView, javascriptCode, callback)
            } else {
                // While the page loads, the script is queued and later runs against the WebView
                // the state manager hands back.
                stateManager.addOnPageAction(webViewId) {
                    runJavascript(it, javascriptCode, callback)
                }
            }
        }
    }

    private fun runJavascript(
        webView: WebView,
        javascriptCode: String,
        callback: Callback<String>
    ) {
        // evaluateJavascript delivers the script's result as a JSON-encoded string on the main
        // thread, and every completion is reported as a success.
        webView.evaluateJavascript(javascriptCode) {
            callback.onResult(Result.Success(it))
        }
    }

    override fun removeJavascriptInterface(webViewId: Int, name: String) {
        val jsInterface = getJsInterface(webViewId, name)
            ?: return
        // The registry entry is removed first, so no callbacks can be attached to this name even
        // before the WebView drops it on the main thread.
        jsInterfaces[webViewId]?.remove(jsInterface)
        launch(Dispatchers.Main.immediate) {
            factory.getWebView(webViewId)?.removeJavascriptInterface(name)
        }
    }

    override fun addJavascriptInterfaceCallback(
        webViewId: Int,
        name: String,
        callback: WebViewJsInterfaceCallback
    ) {
        getJsInterface(webViewId, name)?.addCallback(callback)
    }

    override fun removeJavascriptInterfaceCallback(
        webViewId: Int, name: String, callback: WebViewJsInterfaceCallback
    ) {
        getJsInterface(webViewId, name)?.removeCallback(callback)
    }

    fun createJsInterfaces(webViewId: Int, names: List<String>): List<GameJsInterface> {
        // WebView.NO_ID means the WebView has no assigned id, so nothing is created or recorded
        // for it.
        if (webViewId == WebView.NO_ID || names.isEmpty()) return emptyList()
        return names
            .distinct()
            .partition { BuiltInJsInterfaceName.isBuiltIn(it) }
            .also { (builtIn, _) ->
                builtIn.forEach {
                    Logger.e("Cannot add JavaScript interface '$it' to WebView $webViewId: the name is reserved by MSDK")
                }
            }
            .second
            .let { jsInterfaces.getOrPut(webViewId, ::CopyOnWriteArraySet) to it }
            .let { (set, names) -> names.map { GameJsInterface(this, webViewId, it) }.filter(set::add) }
    }

    /**
     * Only the registry changes here; interfaces already added to the WebView itself are not
     * touched.
     */
    fun removeJsInterfaces(webViewId: Int) {
        jsInterfaces.remove(webViewId)
    }

    fun clearJsInterfaces() {
        jsInterfaces.clear()
    }

    private fun getJsInterface(webViewId: Int, name: String): GameJsInterface? {
        return jsInterfaces[webViewId]?.find { it.name == name }
    }
}
