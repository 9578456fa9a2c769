/*
 * Told when a button of a fullscreen web view's navigation bar is clicked.
 */
package com.ixtefen.sdk.android.webview.manager

interface WebViewFullscreenListener {
    fun onCloseButtonClick() {}

    fun onGoBackButtonClick() {}

    fun onGoForwardButtonClick() {}

    fun onRefreshButtonClick() {}

    fun onOpenInBrowserButtonClick() {}
}
