/*
 * Inflates the vertical navigation bar and always places the WebView on the start side of it with
 * the non-overlay color, ignoring isOverlay. In landscape it also pads the bar horizontally by
 * window insets, so its buttons clear system bars, display cutouts and gesture areas.
 */
package com.ixtefen.sdk.android.webview.widget

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.ixtefen.sdk.android.webview.model.WebViewFullscreenParams
import com.ixtefen.sdk.android.webview.ui.R
import com.ixtefen.sdk.android.webview.ui.databinding.GarenaSdkLayoutVerticalNavigationBarBinding

internal class WebViewVerticalNavigationBar(
    private val activity: Activity,
    parent: ViewGroup,
) : BaseWebViewNavigationBar() {

    private val binding =
        GarenaSdkLayoutVerticalNavigationBarBinding.inflate(activity.layoutInflater, parent)

    override val root: View = binding.navigationBar
    override val openInBrowserButton: View = binding.btnBrowser
    override val goBackButton: View = binding.btnBack
    override val goForwardButton: View = binding.btnForward
    override val closeButton: View = binding.btnClose
    override val refreshButton: View = binding.btnRefresh

    /**
     * The suppression covers the use of RelativeLayout.START_OF below.
     */
    @SuppressLint("InlinedApi")
    override fun updateLayout(config: WebViewFullscreenParams.NavigationBarConfig, webView: WebView) {
        webView.layoutParams = (webView.layoutParams as? RelativeLayout.LayoutParams)?.apply {
            addRule(RelativeLayout.START_OF, R.id.navigation_bar)
        }
        root.setBackgroundColor(ContextCompat.getColor(activity, R.color.navigation_bar_non_overlay))

        // Orientation is read once, when updateLayout runs, so the inset listener is installed
        // only if the activity is landscape at that moment.
        if (activity.resources.configuration.orientation == ORIENTATION_LANDSCAPE) {
            // In landscape, pad the left and right sides by the largest of the system bar, display cutout and
            // system gesture insets
            ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val displayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
                val systemGestures = insets.getInsets(WindowInsetsCompat.Type.systemGestures())

                // For example, if systemBars.left is 0, displayCutout.left is 80 and
                // systemGestures.left is 48, the left padding becomes 80. Top and bottom padding
                // keep their existing values.
                view.updatePadding(
                    left = maxOf(systemBars.left, displayCutout.left, systemGestures.left),
                    right = maxOf(systemBars.right, displayCutout.right, systemGestures.right),
                )
                // The insets are returned unconsumed so that child views still receive them.
                insets
            }
            // This forces an inset dispatch, so the listener runs now instead of waiting for the
            // next inset change.
            ViewCompat.requestApplyInsets(binding.root)
        }
    }
}
