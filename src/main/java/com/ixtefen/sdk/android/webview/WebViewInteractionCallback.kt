/*
 * Page requests that need a screen of their own, such as picking a file for an upload field.
 */
package com.ixtefen.sdk.android.webview

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

interface WebViewInteractionCallback {
    /**
     * True when a chooser was started; it then passes the picked files, or null, to
     * [filePathCallback].
     */
    fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams,
    ): Boolean
}
