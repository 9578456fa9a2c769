/*
 * Told when a page's video enters or leaves the fullscreen view.
 */
package com.ixtefen.sdk.android.webview

interface OnPlayVideoListener {
    fun onEnterFullscreen() {}

    fun onExitFullscreen() {}
}
