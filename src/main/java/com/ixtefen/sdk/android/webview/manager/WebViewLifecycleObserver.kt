/*
 * Keeps every WebView created by the factory in step with the host activity and turns each WebView
 * load event into id-based state updates and callbacks. The constructor registers the instance for
 * the activity's lifecycle, so building it is enough to start receiving pause, resume and destroy
 * events. Each load event looks up the view's id through the factory, updates the state manager,
 * logs, and then notifies the optional lifecycle callback. URL overrides go to that callback first
 * and fall back to a lazily built loader.
 */
package com.ixtefen.sdk.android.webview.manager

import android.app.Activity
import android.graphics.Bitmap
import android.webkit.WebView

import com.ixtefen.sdk.android.lifecycle.ActivityLifecycleCompat
import com.ixtefen.sdk.android.lifecycle.NoOpActivityLifecycleCallbacks
import com.ixtefen.sdk.android.utils.CookieManagerCompat
import com.ixtefen.sdk.android.webview.WebViewLoadCallback
import com.ixtefen.sdk.android.webview.WebViewUrlLoader

internal class WebViewLifecycleObserver(
    activity: Activity,
    private val factory: WebViewFactory,
    private val stateManager: WebViewStateManager,
    private val webViewLogger: WebViewLogger,
) : NoOpActivityLifecycleCallbacks(), WebViewLoadCallback {

    /**
     * Stays null until setLifecycleCallback is called; every event still updates state and logs
     * without it, and passing null removes the listener.
     */
    private var lifecycleCallback: WebViewLifecycleCallback? = null

    /**
     * Lazy, so the loader is only built the first time the lifecycle callback does not claim a
     * URL.
     */
    private val loader: WebViewUrlLoader by lazy { WebViewUrlLoader() }

    init {
        // Passes the half-built instance; callbacks may arrive before any listener is set.
        ActivityLifecycleCompat.observeActivityLifecycle(activity, this)
    }

    override fun onActivityPaused(activity: Activity) {
        for (webView in factory.getAllWebViews()) {
            stateManager.pause(webView)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        for (webView in factory.getAllWebViews()) {
            stateManager.resume(webView)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Hands teardown to the factory; no pause or resume follows for these views here.
        factory.destroy()
    }

    override fun onProgressChanged(webView: WebView, newProgress: Int) {
        val id = factory.getId(webView)
        stateManager.setProgress(id, newProgress)
        lifecycleCallback?.onProgressChanged(id, newProgress)
    }

    override fun onPageStarted(webView: WebView, url: String, favicon: Bitmap?) {
        val id = factory.getId(webView)
        webViewLogger.log(id, "WebView $id load page started")
        stateManager.setLoading(id, true)
        lifecycleCallback?.onPageStarted(id, url)
    }

    override fun onPageFinished(webView: WebView, url: String) {
        val id = factory.getId(webView)
        webViewLogger.log(id, "WebView $id load page finished")
        // Loading is cleared before the finish hook and the listener run, so both see the page as
        // no longer loading.
        stateManager.setLoading(id, false)
        stateManager.onPageFinished(webView)
        lifecycleCallback?.onPageFinished(id, url)
        // Cookies are synced only after the listener has been told the page finished.
        CookieManagerCompat.sync()
    }

    override fun onReceiveError(webView: WebView, errorCode: Int, description: String, failingUrl: String) {
        val id = factory.getId(webView)
        webViewLogger.log(id, "WebView $id receive error $errorCode $description $failingUrl")
        // An error also clears the loading flag, and the error goes to the listener as
        // onPageError.
        stateManager.setLoading(id, false)
        lifecycleCallback?.onPageError(id, errorCode, description, failingUrl)
    }

    override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
        val id = factory.getId(webView)
        // A true answer from the callback ends handling here; false or no callback lets the loader
        // decide.
        lifecycleCallback?.let {
            if (it.shouldOverrideUrlLoading(id, url)) {
                return true
            }
        }
        return loader.shouldOverrideUrlLoading(webView, url)
    }

    fun setLifecycleCallback(callback: WebViewLifecycleCallback?) {
        lifecycleCallback = callback
    }

}
