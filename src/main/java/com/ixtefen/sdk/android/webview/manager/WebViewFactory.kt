/*
 * Assigns integer ids to InternalWebView instances and keeps a thread-safe map from id to view, so
 * other code can find, list or destroy a webview by id alone. Each id is stored both as the map
 * key and as a view tag under R.id.tag_id. createWebView builds, numbers and registers a view in
 * one step, while a caller can instead reserve an id with generateWebViewId and register a view
 * under it later with addWebView.
 */
package com.ixtefen.sdk.android.webview.manager

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.webview.InternalWebView
import com.ixtefen.sdk.android.webview.ui.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Factory class to create [WebView] instances.
 */
internal class WebViewFactory(activity: Activity) : CoroutineScope by activity.getLifecycleScope() {

  /**
   * Next webview id.
   */
  private val webViewId = AtomicInteger(0)

  /**
   * Key-value pair for webview Id to [InternalWebView] instance.
   */
  private val webViewInstances = ConcurrentHashMap<Int, InternalWebView>()

  /** The [Activity] instance. Never leak outside this class. */
  private val activity: Activity = activity

  /**
   * Reads the tag written by addWebView; a view that was never registered, or whose tag is not an
   * Int, yields INVALID_ID (-1).
   */
  fun getId(view: WebView): Int = view.getTag(R.id.tag_id) as? Int ?: INVALID_ID

  /**
   * Returns the matching webview object
   * @param webViewId webview object identifier.
   * @return [InternalWebView] object
   */
  fun getWebView(webViewId: Int): InternalWebView? = webViewInstances[webViewId]

  /**
   * Create a new WebView instance.
   */
  fun createWebView(): InternalWebView =
    InternalWebView(activity).apply {
      addWebView(generateWebViewId(), this)
    }

  /**
   * The counter starts at 0 and is incremented before it is returned, so ids start at 1 and never
   * equal INVALID_ID; concurrent callers each get a distinct value.
   */
  fun generateWebViewId(): Int = webViewId.incrementAndGet()

  /**
   * Stores the webview object with the given webViewId in the map.
   * @param webViewId webview object identifier.
   * @param webView the webview object to be stored.
   */
  fun addWebView(webViewId: Int, webView: InternalWebView) {
    // The tag lets getId recover the id from the view itself without a reverse map lookup.
    webView.setTag(R.id.tag_id, webViewId)
    webViewInstances[webViewId] = webView
  }

  fun getAllWebViews(): List<InternalWebView> {
    return webViewInstances.values.toList()
  }

  /**
   * Delete the webview with the given webViewId.
   * @param webViewId webview object identifier.
   */
  fun destroy(webViewId: Int) {
    webViewInstances.remove(webViewId)?.let {
      removeFromParentThenDestroy(it)
    }
  }

  /**
   * Delete all webview objects in the application.
   */
  fun destroy() {
    // The values are copied to a list before the map is cleared, so every registered view still
    // gets its destroy job.
    getAllWebViews().forEach { removeFromParentThenDestroy(it) }
    webViewInstances.clear()
  }

  /** Detaches the webview from its parent and destroys it on the main thread. */
  private fun removeFromParentThenDestroy(webView: WebView) {
    // Detaching and destroying run as a coroutine in the scope this class delegates to;
    // Main.immediate runs the block at once when already on the main thread and otherwise
    // dispatches it there.
    launch(Dispatchers.Main.immediate) {
      (webView.parent as? ViewGroup)?.removeView(webView)
      webView.destroy()
    }
  }

  companion object {
    const val INVALID_ID = -1
  }

}
