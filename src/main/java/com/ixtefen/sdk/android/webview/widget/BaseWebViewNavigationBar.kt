/*
 * Holds the navigation-bar logic shared by both orientations. Subclasses supply the buttons and
 * updateLayout, while this class shows or hides buttons from a config and enables back and forward
 * from the WebView's history.
 */
package com.ixtefen.sdk.android.webview.widget

import android.view.View
import android.webkit.WebView
import androidx.core.view.isVisible
import com.ixtefen.sdk.android.webview.model.WebViewFullscreenParams

internal abstract class BaseWebViewNavigationBar : WebViewNavigationBar {

    abstract fun updateLayout(config: WebViewFullscreenParams.NavigationBarConfig, webView: WebView)

    fun setButtonsVisible(config: WebViewFullscreenParams.NavigationBarConfig) {
        // The close button is hidden directly, but the other buttons hide their parent view so the
        // whole container collapses.
        closeButton.isVisible = config.closeButtonEnable
        (goBackButton.parent as View).isVisible = config.goBackButtonEnable
        (goForwardButton.parent as View).isVisible = config.goForwardButtonEnable
        (refreshButton.parent as View).isVisible = config.refreshButtonEnable
        (openInBrowserButton.parent as View).isVisible = config.openInBrowserButtonEnable
    }

    fun refreshButtonsState(webView: WebView) {
        // Call this after navigation changes, because enabled state is only recomputed here.
        goBackButton.isEnabled = goBackButton.isVisible && webView.canGoBack()
        goForwardButton.isEnabled = goForwardButton.isVisible && webView.canGoForward()
    }
}
