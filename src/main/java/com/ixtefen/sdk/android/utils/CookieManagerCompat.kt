package com.ixtefen.sdk.android.utils

import android.webkit.CookieManager
import android.webkit.WebView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * The WebView cookie store, with its writes flushed to disk.
 */
object CookieManagerCompat {

    fun removeAllCookies() {
        CookieManager.getInstance().removeAllCookies(null)
        sync()
    }

    fun sync() {
        CookieManager.getInstance().flush()
    }

    fun acceptCookie(accept: Boolean) {
        CookieManager.getInstance().setAcceptCookie(accept)
    }

    fun acceptThirdPartyCookies(webView: WebView, accept: Boolean) {
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, accept)
    }

    /**
     * Flushes the cookies when its owner pauses or is destroyed.
     */
    class LifecycleObserver : DefaultLifecycleObserver {
        override fun onPause(owner: LifecycleOwner) {
            sync()
        }

        override fun onDestroy(owner: LifecycleOwner) {
            sync()
        }
    }
}
