/*
 * Handles the page requests of a web view that need an activity: a file chooser is started
 * through the activity's result registry and its picks are handed back to the page.
 */
package com.ixtefen.sdk.android.webview.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.ixtefen.sdk.android.webview.WebViewInteractionCallback

internal class WebViewInteraction(private val activity: Activity) : WebViewInteractionCallback {

    override fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams,
    ): Boolean {
        val registry = (activity as? ComponentActivity)?.activityResultRegistry ?: return false
        lateinit var launcher: ActivityResultLauncher<Intent>
        launcher = registry.register(KEY_FILE_CHOOSER, ActivityResultContracts.StartActivityForResult()) { result ->
            launcher.unregister()
            filePathCallback.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            )
        }
        // false, when nothing can pick files, leaves the request to the WebView's own handling.
        return runCatching { launcher.launch(fileChooserParams.createIntent()) }
            .onFailure { launcher.unregister() }
            .isSuccess
    }

    private companion object {
        const val KEY_FILE_CHOOSER = "com.ixtefen.sdk.android.webview.FILE_CHOOSER"
    }
}
