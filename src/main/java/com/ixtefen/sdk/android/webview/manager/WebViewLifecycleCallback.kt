/*
 * Declares the page-loading events a consumer can receive, each one keyed by the webview's integer
 * id rather than the view object. Every method has a default body, so an implementation overrides
 * only the events it cares about and the rest do nothing.
 */
package com.ixtefen.sdk.android.webview.manager

/**
 * Interface definition for callbacks to be invoked by page loading callbacks.
 */
interface WebViewLifecycleCallback {
  /**
   * Invoked when the webView has started loading this url.
   *
   * @param webViewId the id of the webview object
   * @param url the url to be loaded
   */
  fun onPageStarted(webViewId: Int, url: String) {}

  /**
   * Invoked when the webView has finished loading this url.
   *
   * @param webViewId the id of the webview object
   * @param url the url to be loaded
   */
  fun onPageFinished(webViewId: Int, url: String) {}

  /**
   * Invoked when update progress for loading the url.
   *
   * @param webViewId the id of the webview object
   * @param progress progress of the loading operation
   */
  fun onProgressChanged(webViewId: Int, progress: Int) {}

  /**
   * Invoked when an error has occured during the loading process.
   *
   * @param webViewId the id of the webview object
   * @param errorCode error code as described in {@link WebViewClient}
   * @param description description of the error
   * @param failingUrl url of the failed resource
   */
  fun onPageError(webViewId: Int, errorCode: Int, description: String, failingUrl: String) {}

  /**
   * Give the host application a chance to take control when a URL is about to be loaded in the
   * current WebView.
   *
   * @param webViewId the id of the webview object
   * @param url the url of the load.
   * @returns True if the host application wants to leave the current WebView and handle the url
   *     itself, otherwise return false.
   */
  fun shouldOverrideUrlLoading(webViewId: Int, url: String): Boolean {
    // By default no url is intercepted: returning false leaves the webview to load it itself, so
    // an implementation that does not override this never blocks navigation.
    return false
  }
}
