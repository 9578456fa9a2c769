/*
 * Immutable record of one JavaScript call, built by GameJsInterface.call and shared with all its
 * listeners.
 */
package com.ixtefen.sdk.android.webview.jsInterface

class WebViewJsMessage(
    val webViewId: Int,
    val name: String,
    val messageId: String,
    val params: String,
    val callbackFunctionName: String
)
