/*
 * Error layer laid over a web view whose page failed to load: a title, a description, a retry
 * button that removes the layer and reloads the page, and a close button that closes the web
 * view's window. The layer is added to the web view's parent, above the web view.
 */
package com.ixtefen.sdk.android.webview.ui

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.ixtefen.sdk.android.webview.BaseWebDialog
import com.ixtefen.sdk.android.webview.InternalWebView

class WebViewErrorUI(
    private val activity: Activity,
    private val webView: InternalWebView,
) : BaseWebDialog.ErrorUI {

    private val errorView: View by lazy { buildErrorView() }

    override fun isShowing(): Boolean = errorView.parent != null

    override fun show() {
        val parent = webView.parent as? ViewGroup ?: return
        parent.addView(errorView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    private fun hide() {
        (errorView.parent as? ViewGroup)?.removeView(errorView)
    }

    private fun buildErrorView(): View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.WHITE)
        // Keeps touches from reaching the failed page underneath.
        isClickable = true
        addView(TextView(activity).apply { setText(R.string.webview_init_error_title) })
        addView(TextView(activity).apply { setText(R.string.webview_init_error_desc) })
        addView(Button(activity).apply {
            setText(R.string.retry)
            setOnClickListener {
                hide()
                webView.reload()
            }
        })
        addView(Button(activity).apply {
            setText(R.string.close_button_text)
            setOnClickListener { webView.closeWindow() }
        })
    }
}
