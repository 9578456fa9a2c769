/*
 * Chrome client that WebViewCore installs: progress goes to the view's load callback, console
 * messages to its console callback, file choosers to its interaction callback, and fullscreen
 * (custom) views to the OnCustomViewListener, which VideoPlayController sets.
 */
package com.ixtefen.sdk.android.webview

import android.net.Uri
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

internal class InternalWebChromeClient(private val webViewCore: WebViewCore) : WebChromeClient() {

    interface OnCustomViewListener {
        fun onShowCustomView(view: View, callback: CustomViewCallback)

        fun onHideCustomView()
    }

    private var onCustomViewListener: OnCustomViewListener? = null

    fun setOnCustomViewListener(listener: OnCustomViewListener) {
        onCustomViewListener = listener
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        webViewCore.loadCallback?.onProgressChanged(view, newProgress)
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        return webViewCore.consoleCallback?.onConsoleMessage(webViewCore, consoleMessage)
            ?: super.onConsoleMessage(consoleMessage)
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // Without a listener there is nowhere to show the view, so the page is told it is hidden.
        onCustomViewListener?.onShowCustomView(view, callback) ?: callback.onCustomViewHidden()
    }

    override fun onHideCustomView() {
        onCustomViewListener?.onHideCustomView()
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean {
        return webViewCore.interactionCallback?.onShowFileChooser(filePathCallback, fileChooserParams) ?: false
    }
}
