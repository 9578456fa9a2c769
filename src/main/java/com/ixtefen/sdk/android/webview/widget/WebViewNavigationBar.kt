/*
 * The views of a fullscreen web view's navigation bar.
 */
package com.ixtefen.sdk.android.webview.widget

import android.view.View

internal interface WebViewNavigationBar {
    val root: View
    val openInBrowserButton: View
    val goBackButton: View
    val goForwardButton: View
    val closeButton: View
    val refreshButton: View
}
