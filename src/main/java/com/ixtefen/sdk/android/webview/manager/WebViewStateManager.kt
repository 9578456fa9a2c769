/*
 * Keeps per-id loading flags and progress of the web views, pauses and resumes them, and holds
 * the actions waiting for a page to finish (each action maps to the id of its web view, in the
 * order they were added). onPageFinished runs and drops the actions of that view.
 */
package com.ixtefen.sdk.android.webview.manager

import android.webkit.WebView
import com.ixtefen.sdk.android.webview.WebViewCore
import java.util.concurrent.ConcurrentHashMap

internal class WebViewStateManager(
    private val factory: WebViewFactory,
    private val logListenerManager: WebViewLogListenerManager,
) {

    fun interface OnPageAction {
        fun onPageFinished(webView: WebView)
    }

    private val loading = ConcurrentHashMap<Int, Boolean>()
    private val progress = ConcurrentHashMap<Int, Int>()

    /**
     * Touched on the main thread only.
     */
    val onPageActions: MutableMap<OnPageAction, Int> = LinkedHashMap()

    fun isLoading(webViewId: Int): Boolean = loading[webViewId] ?: false

    fun setLoading(webViewId: Int, isLoading: Boolean) {
        loading[webViewId] = isLoading
    }

    fun getProgress(webViewId: Int): Int = progress[webViewId] ?: 0

    fun setProgress(webViewId: Int, newProgress: Int) {
        progress[webViewId] = newProgress
    }

    /**
     * True while the view with this id is on screen: attached, and it and its parents visible.
     */
    fun isShowing(webViewId: Int): Boolean = factory.getWebView(webViewId)?.isShown ?: false

    fun pause(webView: WebViewCore) {
        webView.onPause()
        logListenerManager.log(factory.getId(webView), "WebView ${factory.getId(webView)} paused")
    }

    fun resume(webView: WebViewCore) {
        webView.onResume()
        logListenerManager.log(factory.getId(webView), "WebView ${factory.getId(webView)} resumed")
    }

    fun addOnPageAction(webViewId: Int, action: OnPageAction) {
        onPageActions[action] = webViewId
    }

    fun onPageFinished(webView: WebView) {
        val webViewId = factory.getId(webView)
        // Taken out before running, so an action may queue new ones for the next page.
        val actions = onPageActions.filterValues { it == webViewId }.keys
        actions.forEach { onPageActions.remove(it) }
        actions.forEach { it.onPageFinished(webView) }
    }
}
