/*
 * Inflates the horizontal navigation bar into parent and exposes its buttons. updateLayout either
 * tints the bar as an overlay drawn on top of the WebView, or anchors the WebView above the bar
 * with an opaque-style color.
 */
package com.ixtefen.sdk.android.webview.widget

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.ixtefen.sdk.android.webview.model.WebViewFullscreenParams
import com.ixtefen.sdk.android.webview.ui.R
import com.ixtefen.sdk.android.webview.ui.databinding.GarenaSdkLayoutHorizontalNavigationBarBinding

internal class WebViewHorizontalNavigationBar(
    private val activity: Activity,
    parent: ViewGroup,
) : BaseWebViewNavigationBar() {

    private val binding =
        GarenaSdkLayoutHorizontalNavigationBarBinding.inflate(activity.layoutInflater, parent)

    override val root: View = binding.navigationBar
    override val openInBrowserButton: View = binding.btnBrowser
    override val goBackButton: View = binding.btnBack
    override val goForwardButton: View = binding.btnForward
    override val closeButton: View = binding.btnClose
    override val refreshButton: View = binding.btnRefresh

    override fun updateLayout(config: WebViewFullscreenParams.NavigationBarConfig, webView: WebView) {
        // In overlay mode the WebView's layout rules stay untouched, so the bar sits over the page
        // content and only its background color differs.
        if (config.isOverlay) {
            root.setBackgroundColor(ContextCompat.getColor(activity, R.color.navigation_bar_overlay))
        } else {
            // The ABOVE rule refers to the bar by the navigation_bar id, so the inflated bar must
            // carry that id for the WebView to end above it.
            webView.layoutParams = (webView.layoutParams as? RelativeLayout.LayoutParams)?.apply {
                addRule(RelativeLayout.ABOVE, R.id.navigation_bar)
            }
            root.setBackgroundColor(ContextCompat.getColor(activity, R.color.navigation_bar_non_overlay))
        }
    }
}
