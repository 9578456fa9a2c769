/*
 * Opens webviews either inside the current activity or in a separate fullscreen WebViewActivity,
 * wiring each one to load callbacks, JavaScript interfaces and a factory id. For in-app display,
 * open creates and registers a view, applies params, installs JS interfaces and optional
 * page-finished actions, places it in webViewContainer and then starts loading. For fullscreen,
 * openFullscreen only reserves an id and puts it in the intent; an application-wide activity
 * lifecycle observer picks out the WebViewActivity carrying that id, gives it a listener that
 * registers the activity's own webview under the reserved id, and tears everything down when that
 * activity is destroyed.
 */
package com.ixtefen.sdk.android.webview.manager

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
import android.webkit.WebView
import android.widget.FrameLayout
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.lifecycle.NoOpActivityLifecycleCallbacks
import com.ixtefen.sdk.android.model.CenterDisplayRect
import com.ixtefen.sdk.android.model.DisplayRect
import com.ixtefen.sdk.android.webview.InternalWebView
import com.ixtefen.sdk.android.webview.OnPlayVideoListener
import com.ixtefen.sdk.android.webview.WebViewConsoleCallback
import com.ixtefen.sdk.android.webview.WebViewLoadCallback
import com.ixtefen.sdk.android.webview.jsInterface.GameJsInterface
import com.ixtefen.sdk.android.webview.jsInterface.WebViewJsManager
import com.ixtefen.sdk.android.webview.model.WebViewFullscreenParams
import com.ixtefen.sdk.android.webview.model.WebViewParams
import com.ixtefen.sdk.android.webview.ui.R
import com.ixtefen.sdk.android.webview.ui.WebViewActivity
import kotlin.math.roundToInt

/**
 * Handles the launching and management of WebView instances within the application.
 *
 * This class is responsible for:
 * - Creating and initializing WebView instances with specified configurations.
 * - Managing the display of WebViews, both in-app and in a fullscreen activity.
 * - Injecting JavaScript interfaces into WebViews.
 * - Handling WebView lifecycle events.
 *
 * @param activity The activity from which WebViews are launched.
 * @param factory A factory for creating WebView instances.
 * @param stateManager Manages the state of WebViews.
 * @param logListenerManager Manages log listeners for WebViews.
 * @param lifecycleObserver Delegate for handling WebView lifecycle events.
 * @param webViewContainer The container that holds the WebViews for in-app display.
 * @param jsManager Manages JavaScript interfaces for WebViews.
 */
internal class WebViewLauncher(
  private val activity: Activity,
  private val factory: WebViewFactory,
  private val stateManager: WebViewStateManager,
  private val logListenerManager: WebViewLogListenerManager,
  private val lifecycleObserver: WebViewLifecycleObserver,
  private val webViewContainer: WebViewContainer,
  private val jsManager: WebViewJsManager,
) {

  /**
   * The activity's content frame; its current pixel size is used to centre a CenterDisplayRect, so
   * it must already be laid out, as an unmeasured view reports width and height 0.
   */
  private val rootLayout = activity.findViewById<View>(android.R.id.content)!!

  /**
   * Get the [WebViewParams] for a webview object.
   *
   * @param webViewId The webview Id for the webview object.
   *
   * @return The [WebViewParams] object of this webview object.
   */
  fun getWebViewParams(webViewId: Int): WebViewParams =
      factory.getWebView(webViewId)?.getTag(R.id.tag_params) as? WebViewParams ?: WebViewParams()

  /**
   * Add the [WebView] to the Activity's content layout.
   * @param rect The DisplayRect for the webView.
   * @param webView The WebView view object to show.
   */
  private fun addWebView(rect: DisplayRect, webView: WebView) {
    // The rect is given in dp; each value is converted with the application's display metrics and
    // rounded to pixels, e.g. a width of 200 dp at density 2.0 becomes 400 px.
    with(FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)) {
      width =
          TypedValue.applyDimension(
                  TypedValue.COMPLEX_UNIT_DIP,
                  rect.width,
                  MSDK.application.resources.displayMetrics,
              )
              .roundToInt()
      height =
          TypedValue.applyDimension(
                  TypedValue.COMPLEX_UNIT_DIP,
                  rect.height,
                  MSDK.application.resources.displayMetrics,
              )
              .roundToInt()
      // Centring ignores rect.x and rect.y and splits the leftover space evenly, e.g. a root 1080
      // px wide and a view 400 px wide give leftMargin (1080 - 400) / 2 = 340.
      if (rect is CenterDisplayRect) {
        val rootLayoutWidthPx = rootLayout.width
        val rootLayoutHeightPx = rootLayout.height
        val widthPx = width
        val heightPx = height
        leftMargin = (rootLayoutWidthPx - widthPx) / 2
        topMargin = (rootLayoutHeightPx - heightPx) / 2
      } else {
        leftMargin =
            TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    rect.x,
                    MSDK.application.resources.displayMetrics,
                )
                .roundToInt()
        topMargin =
            TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    rect.y,
                    MSDK.application.resources.displayMetrics,
                )
                .roundToInt()
      }
      // Each webview gets its own layout params, so several in-app webviews can sit in the same
      // container at different positions.
      webViewContainer.addView(webView, this)
    }
    // The container is attached to the activity only on first use, filling the whole content area;
    // adding a view that already has a parent would throw.
    if (webViewContainer.parent == null) {
      activity.addContentView(webViewContainer, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }
  }

  /**
   * Registered through stateManager when deferredDisplay is set, so the view becomes visible once
   * its page has finished.
   */
  inner class DeferredDisplayAction : WebViewStateManager.OnPageAction {
    override fun onPageFinished(webView: WebView) = showWebView(webView)
  }

  /**
   * Non fullscreen mode
   * Display the webview that was loaded but kept invisible before.
   *
   * @param webView The webview view object to display.
   */
  private fun showWebView(webView: WebView) {
    // Both the shared container and the view must be visible for the page to show; focus lets the
    // page receive key input.
    webViewContainer.visibility = View.VISIBLE
    webView.visibility = View.VISIBLE
    webView.requestFocus()
  }

  /**
   * A new callback per call, carrying the id and logListenerManager; both the in-app and
   * fullscreen paths use it.
   */
  private fun buildConsoleCallback(webViewId: Int): WebViewConsoleCallback =
      WebViewConsoleLogCallback(webViewId, logListenerManager)

  /**
   * @param webViewId The webview Id for the webview object.
   * @param url The url for the webview to load.
   */
  private fun loadWebView(webViewId: Int, url: String) {
    val view = factory.getWebView(webViewId)
    // An id with no registered view is ignored and nothing is loaded.
    if (view == null) {
      return
    }
    with(view) {
      // All callbacks are set before loadUrl so that the first page events already reach them.
      setLoadCallback(lifecycleObserver)
      setConsoleCallback(buildConsoleCallback(webViewId))
      setWebViewContainer(webViewContainer)
      setOnPlayVideoListener(
        object : OnPlayVideoListener {
          override fun onExitFullscreen() {
            webViewContainer.hideIfNeeded()
          }
        })
      loadUrl(url)
    }
  }

  /**
   * Open a webview in app
   * @param url The url to load in the webview
   * @param rect The DisplayRect of the webView.
   * @param params The params for the webview object.
   * @return The webviewId of the webview object.
   */
  fun open(url: String, rect: DisplayRect, params: WebViewParams): Int {
    val newWebView = factory.createWebView()
    // The params are kept on the view as a tag so getWebViewParams can return them later by id.
    newWebView.setTag(R.id.tag_params, params)
    // The id comes from the tag that createWebView set during registration.
    val webViewId = factory.getId(newWebView)
    // Compatibility mode lets a secure page still load some insecure subresources, such as images.
    newWebView.settings.apply { mixedContentMode = MIXED_CONTENT_COMPATIBILITY_MODE }
    params.applyTo(newWebView)
    // Interfaces are added before the first load, because the page only sees interfaces that were
    // present when it loaded.
    addJsInterfaces(newWebView, jsManager.createJsInterfaces(webViewId, params.jsInterfaceNames))
    // Without autoplay, a page-finished action pauses the webview's video.
    if (!params.autoPlayMedia) {
      stateManager.addOnPageAction(
        webViewId,
        object : WebViewStateManager.OnPageAction {
          override fun onPageFinished(webView: WebView) {
            if (webView is InternalWebView) {
              webView.pauseVideo()
            }
          }
        },
      )
    }
    // The view is attached before loading; with deferredDisplay it is attached but GONE, so it
    // takes no space until DeferredDisplayAction shows it.
    addWebView(rect, newWebView)
    if (params.deferredDisplay) {
      newWebView.visibility = View.GONE
      stateManager.addOnPageAction(webViewId, DeferredDisplayAction())
    } else {
      showWebView(newWebView)
    }
    // Loading starts last, after every action and callback is in place.
    loadWebView(webViewId, url)
    return webViewId
  }

  /**
   * Open a fullscreen activity to load the url with webview.
   *
   * @param url The url to open with the webview.
   * @param params Fullscreen parameters.
   * @param listener The listener to listen to [WebViewFullscreenListener] events.
   * @return The webViewId of the webview.
   */
  fun openFullscreen(
    url: String,
    params: WebViewFullscreenParams,
    listener: WebViewFullscreenListener?
  ): Int {
    // Only an id is reserved here, as no view exists yet; WebViewActivity creates its own webview,
    // which is registered under this id in onPreLoadUrl.
    val webViewId = factory.generateWebViewId()
    val intent = WebViewActivity.buildIntent(
        context = activity,
        targetUrl = url,
        redirectUri = "",
        params = params
      ).putExtra(EXTRA_WEBVIEW_ID, webViewId)
    // Interfaces are created now but attached to the view later, in
    // FullscreenListener.onPreLoadUrl.
    val jsInterfaces = jsManager.createJsInterfaces(webViewId, params.jsInterfaceNames)
    // A null listener is replaced by an empty anonymous WebViewFullscreenListener, which relies on
    // the interface's default methods.
    val lifecycleCallbacks =
      FullscreenWebViewLifecycleObserver(
        webViewId = webViewId,
        listener =
          FullscreenListener(
            listener = listener ?: object : WebViewFullscreenListener {},
            jsInterfaces = jsInterfaces,
          )
      )
    // The observer is registered before the activity starts so that it receives the new activity's
    // onActivityCreated.
    MSDK.application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
    // On failure the observer and JS interfaces are rolled back and INVALID_ID is returned
    // instead of an id.
    return when (val result = WebViewActivity.start(activity, intent)) {
      is Result.Failure -> {
        MSDK.application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        jsManager.removeJsInterfaces(webViewId)
        WebViewFactory.INVALID_ID
      }

      is Result.Success -> webViewId
    }
  }

  private fun addJsInterfaces(webView: WebView, jsInterfaces: List<GameJsInterface>) =
    jsInterfaces.forEach { jsInterface -> webView.addJavascriptInterface(jsInterface, jsInterface.name) }

  /**
   * A null intent or a missing extra both give INVALID_ID.
   */
  private fun getWebViewId(intent: Intent?): Int =
    intent?.getIntExtra(EXTRA_WEBVIEW_ID, WebViewFactory.INVALID_ID) ?: WebViewFactory.INVALID_ID

  /**
   * Receives callbacks for every activity in the application but acts only on the WebViewActivity
   * whose intent carries this id, so several fullscreen webviews can be tracked at once.
   */
  private inner class FullscreenWebViewLifecycleObserver(
    private val webViewId: Int,
    private val listener: WebViewActivity.Listener,
  ) : NoOpActivityLifecycleCallbacks() {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
      // Gives the matching activity the listener that will register its webview and forward its
      // load events.
      activity.asOwnWebViewActivity()?.setListener(listener)
    }

    override fun onActivityResumed(activity: Activity) {
      if (activity.asOwnWebViewActivity() != null) {
        // Nothing happens if the view is not registered yet; resumeTimers affects all WebViews in
        // the process, not only this one.
        factory.getWebView(webViewId)?.resumeTimers()
      }
    }

    override fun onActivityDestroyed(activity: Activity) {
      // Other activities are ignored, and so is a destroy for a configuration change: the new
      // instance registers its web view under the same id. After cleanup the observer unregisters
      // itself, so it no longer holds this launcher.
      activity.asOwnWebViewActivity() ?: return
      if (activity.isChangingConfigurations) return
      factory.destroy(webViewId)
      jsManager.removeJsInterfaces(webViewId)
      MSDK.application.unregisterActivityLifecycleCallbacks(this)
    }

    private fun Activity.asOwnWebViewActivity(): WebViewActivity? {
      return (this as? WebViewActivity)?.takeIf { getWebViewId(it.intent) == webViewId }
    }
  }

  private inner class FullscreenListener(
    private val listener: WebViewFullscreenListener,
    private val jsInterfaces: List<GameJsInterface>,
  ) : WebViewActivity.Listener, WebViewLoadCallback, WebViewFullscreenListener by listener {
    /**
     * Page events are forwarded to the same lifecycleObserver that in-app webviews use, so both
     * modes report events the same way.
     */
    private val lifecycleDelegate: WebViewLifecycleObserver = lifecycleObserver
    override fun onPreLoadUrl(intent: Intent, webView: InternalWebView) {
      // The id is read back from the intent extra that openFullscreen set.
      val webViewId = getWebViewId(intent)
      webView.setConsoleCallback(buildConsoleCallback(webViewId))
      // Registering under the reserved id lets factory lookups, resumeTimers and destroy find the
      // fullscreen view.
      factory.addWebView(webViewId, webView)
      addJsInterfaces(webView, jsInterfaces)
    }

    override fun onLoadResource(webView: WebView, url: String) =
      lifecycleDelegate.onLoadResource(webView, url)

    override fun onPageFinished(webView: WebView, url: String) =
      lifecycleDelegate.onPageFinished(webView, url)

    override fun onPageStarted(webView: WebView, url: String, favicon: Bitmap?) =
      lifecycleDelegate.onPageStarted(webView, url, favicon)

    override fun onProgressChanged(webView: WebView, newProgress: Int) =
      lifecycleDelegate.onProgressChanged(webView, newProgress)

    override fun onReceiveError(
      webView: WebView,
      errorCode: Int,
      description: String,
      failingUrl: String
    ) =
      lifecycleDelegate.onReceiveError(webView, errorCode, description, failingUrl)

    override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean =
      lifecycleDelegate.shouldOverrideUrlLoading(webView, url)
  }

  private companion object {
    /**
     * Intent extra key that carries the reserved id from openFullscreen to the observer and
     * listener.
     */
    private const val EXTRA_WEBVIEW_ID = "extra_webview_id"
  }
}
