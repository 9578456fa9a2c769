/*
 * Manages a set of in-activity web views, each identified by an integer id, and also opens URLs in
 * Custom Tabs. The factory holds the live web views by id, and the state manager tracks loading,
 * progress, visibility and pending page actions. Work that changes a web view runs in a coroutine
 * on the main dispatcher, using the activity's lifecycle scope. Read-only queries run on the
 * caller's thread and only warn when that thread is not the main thread. The view that had focus
 * before the first web view opened gets focus back once the container is hidden or empty.
 */
package com.ixtefen.sdk.android.webview.manager

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.webkit.WebStorage
import android.widget.FrameLayout
import androidx.browser.customtabs.CustomTabsIntent
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.warnIfNotMainThread
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.DisplayRect
import com.ixtefen.sdk.android.utils.CookieManagerCompat
import com.ixtefen.sdk.android.utils.FileUtils
import com.ixtefen.sdk.android.webview.CustomTabsManager
import com.ixtefen.sdk.android.webview.InternalWebView
import com.ixtefen.sdk.android.webview.WebViewCore
import com.ixtefen.sdk.android.webview.jsInterface.IWebViewJsManager
import com.ixtefen.sdk.android.webview.jsInterface.WebViewJsInterfaceCallback
import com.ixtefen.sdk.android.webview.jsInterface.WebViewJsManager
import com.ixtefen.sdk.android.webview.model.WebViewFullscreenParams
import com.ixtefen.sdk.android.webview.model.WebViewParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * WebView and CustomTabs APIs.
 */
class WebViewManager internal constructor(
    private val activity: Activity,
    private val webViewContainer: WebViewContainer,
    private val factory: WebViewFactory = WebViewFactory(activity),
    private val logListenerManager: WebViewLogListenerManager = WebViewLogListenerManager(),
    private val stateManager: WebViewStateManager = WebViewStateManager(factory, logListenerManager),
    private val lifecycleObserver: WebViewLifecycleObserver =
        WebViewLifecycleObserver(activity, factory, stateManager, logListenerManager),
    private val jsManager: WebViewJsManager =
        WebViewJsManager(factory, stateManager, activity.getLifecycleScope()),
    private val launcher: WebViewLauncher = WebViewLauncher(
        activity,
        factory,
        stateManager,
        logListenerManager,
        lifecycleObserver,
        webViewContainer,
        jsManager
    )
) : CoroutineScope, IWebViewLogListenerManager, IWebViewJsManager {

    /**
     * Supplies a fresh WebViewContainer, and every other collaborator takes its default, so all of
     * them share one factory, one state manager and one log listener manager.
     */
    constructor(activity: Activity) : this(
        activity,
        WebViewContainer(activity)
    )

    /**
     * Backs coroutineContext, so every bare launch in this class runs in the scope returned by
     * getLifecycleScope for the activity.
     */
    private val scope: CoroutineScope = activity.getLifecycleScope()
    /**
     * Holds the focused view captured when the first web view opens; restoreFocusIfNeeded asks it
     * for focus again.
     */
    private var originalFocus: View? = null
    /**
     * Built only on the first openCustomTabs call; supportCustomTabs uses a static check and never
     * builds it.
     */
    private val customTabsManager by lazy { CustomTabsManager(activity) }

    /**
     * The returned webViewId can be passed to other apis to perform further actions like goBack(),
     * reload(), hide(), close() etc.
     */
    fun open(
        url: String,
        rect: DisplayRect,
        params: WebViewParams
    ): Int {
        warnIfNotMainThread("open")
        // Focus is captured only while no web views exist, so opening a second one does not
        // replace the saved view with an earlier web view.
        if (factory.getAllWebViews().isEmpty()) {
            originalFocus = activity.currentFocus
        }
        return launcher.open(url, rect, params)
    }

    @JvmOverloads
    fun openFullscreen(
        url: String,
        params: WebViewFullscreenParams,
        listener: WebViewFullscreenListener? = null
    ): Int {
        // Unlike open, this neither warns off the main thread nor captures the original focus.
        return launcher.openFullscreen(url, params, listener)
    }

    fun setLifecycleCallback(listener: WebViewLifecycleCallback?) {
        warnIfNotMainThread("setLifecycleCallback")
        lifecycleObserver.setLifecycleCallback(listener)
    }

    fun canGoBack(webViewId: Int): Boolean {
        warnIfNotMainThread("canGoBack")
        // An unknown id gives false rather than an error.
        return factory.getWebView(webViewId)?.canGoBack() ?: false
    }

    fun goBack(webViewId: Int) {
        // Main.immediate runs the block inline when already on the main thread and posts it
        // otherwise. canGoBack is checked inside the block, so its main-thread warning cannot fire
        // here.
        launch(Dispatchers.Main.immediate) {
            if (canGoBack(webViewId)) {
                factory.getWebView(webViewId)?.goBack()
            }
        }
    }

    fun canGoForward(webViewId: Int): Boolean {
        warnIfNotMainThread("canGoForward")
        return factory.getWebView(webViewId)?.canGoForward() ?: false
    }

    fun goForward(webViewId: Int) {
        launch(Dispatchers.Main.immediate) {
            if (canGoForward(webViewId)) {
                factory.getWebView(webViewId)?.goForward()
            }
        }
    }

    fun getLoadUrl(webViewId: Int): String {
        warnIfNotMainThread("getLoadUrl")
        // Gives an empty string when the id is unknown or no URL is loaded.
        return factory.getWebView(webViewId)?.url ?: ""
    }

    fun getLoadingProgressPercentage(webViewId: Int): Double {
        warnIfNotMainThread("getLoadingProgressPercentage")
        // Scales the state manager's progress to a fraction, so 45 becomes 0.45.
        return stateManager.getProgress(webViewId) / 100.0
    }

    fun isLoading(webViewId: Int): Boolean {
        warnIfNotMainThread("isLoading")
        return stateManager.isLoading(webViewId)
    }

    fun reload(webViewId: Int) {
        launch(Dispatchers.Main.immediate) {
            factory.getWebView(webViewId)?.reload()
        }
    }

    /**
     * Makes the container visible before the web view so the web view can actually appear, then
     * gives it focus and resumes it.
     */
    private fun show(webView: WebViewCore) {
        webViewContainer.visibility = View.VISIBLE
        webView.visibility = View.VISIBLE
        webView.requestFocus()
        stateManager.resume(webView)
    }

    fun show(webViewId: Int) {
        launch(Dispatchers.Main.immediate) {
            val webView = factory.getWebView(webViewId) ?: return@launch
            // A deferred-display web view that is still loading is not shown here. Any other web
            // view is shown at once.
            if (!launcher.getWebViewParams(webViewId).deferredDisplay ||
                !stateManager.isLoading(webViewId)
            ) {
                show(webView)
            }
        }
    }

    fun isShowing(webViewId: Int): Boolean {
        warnIfNotMainThread("isShowing")
        return stateManager.isShowing(webViewId)
    }

    fun hide(webViewId: Int) {
        launch(Dispatchers.Main.immediate) {
            val webView = factory.getWebView(webViewId) ?: return@launch
            val params = launcher.getWebViewParams(webViewId)
            // Without this, a deferred-display action queued in onPageActions (keyed by action,
            // with the web view id as value) could show the web view after the caller hid it. The
            // iterator allows removal during traversal without a ConcurrentModificationException.
            if (params.deferredDisplay && stateManager.isLoading(webViewId)) {
                // Drop pending deferred-display actions of this webview
                val iterator = stateManager.onPageActions.entries.iterator()
                while (iterator.hasNext()) {
                    val (key, id) = iterator.next()
                    if (id == webViewId && key is WebViewLauncher.DeferredDisplayAction) {
                        iterator.remove()
                    }
                }
            }
            hide(webView)
        }
    }

    private fun hide(webViewCore: WebViewCore) {
        // Pauses before hiding. The container then hides itself if needed, and focus returns once
        // nothing is visible.
        stateManager.pause(webViewCore)
        webViewCore.visibility = View.GONE
        webViewContainer.hideIfNeeded()
        restoreFocusIfNeeded()
    }

    private fun restoreFocusIfNeeded() {
        // The container counts as hidden when it is not VISIBLE or has no children left.
        val isHidden = webViewContainer.visibility != View.VISIBLE ||
                webViewContainer.childCount == 0
        if (isHidden) {
            originalFocus?.requestFocus()
        }
    }

    fun getUserAgent(webViewId: Int): String {
        warnIfNotMainThread("getUserAgent")
        // Gives an empty string for an unknown id.
        return factory.getWebView(webViewId)?.settings?.userAgentString ?: ""
    }

    fun setUserAgent(webViewId: Int, userAgent: String) {
        launch(Dispatchers.Main.immediate) {
            factory.getWebView(webViewId)?.settings?.userAgentString = userAgent
        }
    }

    fun clearCaches() {
        // Plain Main always posts, even when called on the main thread. Form data, history and
        // find matches are cleared on each web view.
        launch(Dispatchers.Main) {
            val webViewList = factory.getAllWebViews()
            webViewList.forEach { webView ->
                webView.clearFormData()
                webView.clearHistory()
                webView.clearMatches()
            }
            // clearCache and WebStorage act beyond a single web view, so one instance is enough:
            // the first existing one, or a temporary one that is never registered.
            val webView = webViewList.firstOrNull() ?: InternalWebView(activity)
            webView.clearCache(true)
            WebStorage.getInstance().deleteAllData()
            // When the list does not contain webView (the temporary one), takeIf yields null and
            // the elvis destroys it; existing web views are never destroyed here.
            webViewList.takeIf { it.contains(webView) } ?: webView.destroy()
        }
    }

    fun clearCookies() {
        // Runs directly on the caller's thread, with no coroutine.
        CookieManagerCompat.removeAllCookies()
    }

    fun close(webViewId: Int) {
        launch(Dispatchers.Main.immediate) {
            val webView = factory.getWebView(webViewId)
            // The view is detached from the container before the factory destroys it, then its log
            // listener and JS interfaces are dropped. Focus is restored last because the container
            // may now be empty.
            webViewContainer.removeView(webView)
            factory.destroy(webViewId)
            logListenerManager.removeLogListener(webViewId)
            jsManager.removeJsInterfaces(webViewId)
            restoreFocusIfNeeded()
        }
    }

    fun closeAll() {
        launch(Dispatchers.Main.immediate) {
            // Same teardown order as close, applied to every web view at once.
            webViewContainer.removeAllViews()
            factory.destroy()
            logListenerManager.clearLogListeners()
            jsManager.clearJsInterfaces()
            restoreFocusIfNeeded()
        }
    }

    fun captureScreenshot(webViewId: Int, callback: Callback<String>) {
        // The id is checked on the caller's thread, so an unknown id fails before any coroutine
        // starts.
        val webView = factory.getWebView(webViewId)
        if (webView == null) {
            val e = CommonError.INVALID_PARAMETERS
                .withCauseMessage("Invalid webview id")
            callback.onResult(Result.Failure(e))
            return
        }

        launch(Dispatchers.Main.immediate) {
            // Container size
            val width = webViewContainer.width
            val height = webViewContainer.height
            // A container that has not been laid out yet has zero size, and Bitmap.createBitmap
            // rejects that.
            if (width <= 0 || height <= 0) {
                val e = CommonError.INVALID_PARAMETERS
                    .withCauseMessage("Invalid webview container size")
                callback.onResult(Result.Failure(e))
                return@launch
            }

            // Create bitmap with container size
            val fullBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val containerCanvas = Canvas(fullBitmap)
            // Draw container (including other views under webview)
            webViewContainer.draw(containerCanvas)

            // Crop to the webview's area inside the container
            val layoutParams = webView.layoutParams as? FrameLayout.LayoutParams
            // The crop starts at the web view's margins and has the web view's own size. Example:
            // margins left 40, top 100 and a 400x300 web view give the region x=40, y=100, 400x300.
            // Other layout params, or a createBitmap exception (for example a region outside the
            // container), leave bitmap null.
            val bitmap = layoutParams?.let {
                val x = it.leftMargin
                val y = it.topMargin
                val croppedWidth = webView.width
                val croppedHeight = webView.height

                try {
                    Bitmap.createBitmap(fullBitmap, x, y, croppedWidth, croppedHeight)
                } catch (e: Exception) {
                    // ignore
                    null
                }
            }

            val filePath = FileUtils.saveBitmapToFileAsync(bitmap, "webview_screenshot.png")

            // An empty path, including the null-bitmap case if saving yields one, is reported as
            // INVALID_PARAMETERS.
            val result = if (filePath.isNotEmpty()) {
                Result.Success(filePath)
            } else {
                Result.Failure(CommonError.INVALID_PARAMETERS)
            }
            callback.onResult(result)
        }
    }

    fun supportCustomTabs(): Boolean {
        return CustomTabsManager.isSupport(activity)
    }

    @JvmOverloads
    fun openCustomTabs(url: String, intent: CustomTabsIntent? = null): Result<String> {
        // The Custom Tabs result is returned directly, not through a callback.
        return customTabsManager.open(url, intent)
    }

    override fun setLogListener(
        webViewId: Int,
        includeWebConsoleLog: Boolean,
        listener: LogListener
    ) {
        // This and the JavaScript overrides below forward to their managers on the caller's
        // thread, with no main-thread warning or launch.
        logListenerManager.setLogListener(webViewId, includeWebConsoleLog, listener)
    }

    override fun addJavascriptInterfaceCallback(
        webViewId: Int,
        name: String,
        callback: WebViewJsInterfaceCallback
    ) {
        jsManager.addJavascriptInterfaceCallback(webViewId, name, callback)
    }

    override fun removeJavascriptInterface(webViewId: Int, name: String) {
        jsManager.removeJavascriptInterface(webViewId, name)
    }

    override fun removeJavascriptInterfaceCallback(
        webViewId: Int,
        name: String,
        callback: WebViewJsInterfaceCallback
    ) {
        jsManager.removeJavascriptInterfaceCallback(webViewId, name, callback)
    }

    override fun runJavascript(webViewId: Int, javascriptCode: String, callback: Callback<String>) {
        jsManager.runJavascript(webViewId, javascriptCode, callback)
    }

    /**
     * Lets the bare launch calls above run in the lifecycle scope; each call supplies its own
     * dispatcher.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext
}
