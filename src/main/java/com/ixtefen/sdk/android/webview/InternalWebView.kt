/*
 * Extends WebViewCore so that every constructor registers the JavaScript interfaces of all
 * registered providers and, when the view belongs to an Activity and already has an
 * InternalWebChromeClient, attaches a VideoPlayController for fullscreen video. Window-close and
 * front-end-error listeners sit in nullable fields. closeWindow and onFrontEndLoadError invoke
 * them, doing nothing or only logging when they are unset. setUrlCallback wraps the current load
 * callback so that only the URL-override decision changes. Setters return the view for chaining,
 * and the lifecycle scope and load callback getters fall back to the superclass.
 */
package com.ixtefen.sdk.android.webview

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.WebView
import com.ixtefen.sdk.android.jsInterface.JsCallback
import com.ixtefen.sdk.android.jsInterface.JsInterfaceRegistry
import com.ixtefen.sdk.android.log.Logger
import kotlinx.coroutines.CoroutineScope

class InternalWebView : WebViewCore {

    /**
     * Null when the view was not created in an Activity or had no InternalWebChromeClient at
     * construction. The container and play-listener setters then do nothing, while pauseVideo
     * still runs.
     */
    private val videoPlayController: VideoPlayController?
    private var onFrontEndLoadErrorCallback: OnFrontEndLoadErrorCallback? = null
    private var lifecycleScope: CoroutineScope? = null
    private var onWindowCloseListener: OnWindowCloseListener? = null

    /**
     * Every constructor repeats the same two steps after super. A new constructor must do the
     * same, or the val stays unassigned and no interfaces are registered.
     */
    constructor(context: Context) : super(context) {
        addJavascriptInterfaces()
        videoPlayController = addVideoPlayController()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        addJavascriptInterfaces()
        videoPlayController = addVideoPlayController()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        addJavascriptInterfaces()
        videoPlayController = addVideoPlayController()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        addJavascriptInterfaces()
        videoPlayController = addVideoPlayController()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, privateBrowsing: Boolean) : super(context, attrs, defStyleAttr, privateBrowsing) {
        addJavascriptInterfaces()
        videoPlayController = addVideoPlayController()
    }

    private fun addJavascriptInterfaces() {
        // Each provider returns its interfaces for this view, and each one is registered under its
        // own name. On Android, adding an interface under a name already in use replaces the
        // earlier object.
        val javascriptInterfaces = JsInterfaceRegistry.providers()
            .asSequence()
            .flatMap { it.provide(this) }
            .asIterable()
        javascriptInterfaces.forEach { javascriptInterface ->
                addJavascriptInterface(javascriptInterface, javascriptInterface.name)
            }
    }

    private fun addVideoPlayController(): VideoPlayController? {
        val context = context
        // The chrome client is read once, during construction. Setting an InternalWebChromeClient
        // later never creates a controller.
        val chromeClient = webChromeClient as? InternalWebChromeClient
        return if (context is Activity && chromeClient != null) {
            // Registering the controller as the custom-view listener is what routes the chrome
            // client's fullscreen show and hide requests to it.
            VideoPlayController(context, this).also { chromeClient.setOnCustomViewListener(it) }
        } else {
            null
        }
    }

    fun setOnWindowCloseListener(listener: OnWindowCloseListener) = apply { onWindowCloseListener = listener }

    fun setOnFrontEndLoadErrorCallback(callback: OnFrontEndLoadErrorCallback) = apply { onFrontEndLoadErrorCallback = callback }

    fun closeWindow(data: Bundle? = null) {
        onWindowCloseListener?.onClose(data)
    }

    override fun getLoadCallback(): WebViewLoadCallback {
        // Never returns null. When none is set, it returns an empty callback that relies on the
        // interface's default methods.
        return super.getLoadCallback() ?: object : WebViewLoadCallback {}
    }

    fun jsCallback(callbackFunctionName: String, messageId: String): JsCallback {
        return JsCallback(this, callbackFunctionName, messageId)
    }

    /**
     * Set url callback, do not care about all other [WebViewLoadCallback] methods.
     */
    fun setUrlCallback(callback: WebViewUrlCallback) = apply {
        // If the URL callback also implements WebViewLoadCallback, it receives all the other load
        // events. Otherwise the current callback does. A second call wraps the previous proxy, so
        // the newest URL callback wins.
        val delegate = callback as? WebViewLoadCallback ?: getLoadCallback()
        setLoadCallback(UrlCallbackProxy(delegate, callback))
    }

    /**
     * @suppress: [videoPlayController]
     */
    fun setWebViewContainer(container: ViewGroup?) = apply { videoPlayController?.setWebViewContainer(container) }

    /**
     * @suppress: [videoPlayController]
     */
    fun setOnPlayVideoListener(listener: OnPlayVideoListener) = apply { videoPlayController?.setOnPlayVideoListener(listener) }

    /**
     * @suppress: [videoPlayController]
     */
    fun pauseVideo() {
        // Only the first video element in the page is paused.
        evaluateJavascript("document.querySelector('video').pause();", null)
    }

    fun onFrontEndLoadError() {
        // Without a registered callback, the error is only logged.
        onFrontEndLoadErrorCallback?.onFrontEndLoadError() ?: Logger.i("onLoadErrorCallback is null")
    }

    fun setLifecycleScope(scope: CoroutineScope) {
        lifecycleScope = scope
    }

    override fun getLifecycleScope(): CoroutineScope {
        // A scope passed to setLifecycleScope takes precedence over the superclass scope.
        return lifecycleScope ?: super.getLifecycleScope()
    }

    /**
     * Kotlin delegation sends every WebViewLoadCallback method to the wrapped callback except
     * shouldOverrideUrlLoading.
     */
    private class UrlCallbackProxy(callback: WebViewLoadCallback, private val urlCallback: WebViewUrlCallback) : WebViewLoadCallback by callback {

        override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
            return urlCallback.shouldOverrideUrlLoading(webView, url)
        }
    }

    fun interface OnFrontEndLoadErrorCallback {
        fun onFrontEndLoadError()
    }

    fun interface OnWindowCloseListener {
        fun onClose(data: Bundle?)
    }
}
