/*
 * Holds WebView configuration flags and a list of JavaScript interface names, applies the cookie,
 * zoom and media flags to a WebView, and carries all of them across Parcel boundaries.
 * writeToParcel and Creator.createFromParcel must handle the same fields in the same order: four
 * booleans written as ints, then the string list.
 */
package com.ixtefen.sdk.android.webview.model

import android.os.Parcel
import android.os.Parcelable
import android.webkit.WebView
import com.ixtefen.sdk.android.exts.setZoomByGesture
import com.ixtefen.sdk.android.utils.CookieManagerCompat

/**
 * Bundle of WebView configuration params.
 */
open class WebViewParams @JvmOverloads constructor(
    /**
     * Set whether we should allow zoom-by-gesture or not (default: false).
     */
    open val zoomByGesture: Boolean = false,
    /**
     * Set whether we should allow cookie (default: true).
     */
    open val supportCookie: Boolean = true,
    /**
     * Set whether the display of the WebView is deferred (default: false).
     */
    val deferredDisplay: Boolean = false,
    /**
     * Set whether to allow autoplay of media without user interaction. (default: true).
     */
    open val autoPlayMedia: Boolean = true,
    /**
     * List of javascript interface names. For a javascript caller to be able to call a webview client's methods, the
     * caller's interface names must be included in this list.
     */
    open val jsInterfaceNames: List<String> = emptyList()
) : Parcelable {

    /**
     * Both global and third-party cookie acceptance follow the single supportCookie flag.
     * autoPlayMedia is inverted because the WebView setting means a user gesture is required.
     * deferredDisplay and jsInterfaceNames are not applied here.
     */
    internal fun applyTo(webView: WebView) {
        with(CookieManagerCompat) {
            acceptCookie(supportCookie)
            acceptThirdPartyCookies(webView, supportCookie)
        }
        webView.setZoomByGesture(zoomByGesture)
        webView.settings.mediaPlaybackRequiresUserGesture = !autoPlayMedia
    }

    override fun describeContents(): Int = 0

    /**
     * Each boolean is written as 1 or 0. Reordering these writes would shift every field that
     * createFromParcel reads.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(if (zoomByGesture) 1 else 0)
        writeInt(if (supportCookie) 1 else 0)
        writeInt(if (deferredDisplay) 1 else 0)
        writeInt(if (autoPlayMedia) 1 else 0)
        writeStringList(jsInterfaceNames)
    }

    class Creator : Parcelable.Creator<WebViewParams> {
        /**
         * Any nonzero int reads back as true. The non-null assertion relies on writeToParcel
         * always writing a list. Subclasses still come back as a plain WebViewParams.
         */
        override fun createFromParcel(parcel: Parcel): WebViewParams = WebViewParams(
            zoomByGesture = parcel.readInt() != 0,
            supportCookie = parcel.readInt() != 0,
            deferredDisplay = parcel.readInt() != 0,
            autoPlayMedia = parcel.readInt() != 0,
            jsInterfaceNames = parcel.createStringArrayList()!!
        )

        override fun newArray(size: Int): Array<WebViewParams?> = arrayOfNulls(size)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<WebViewParams> = Creator()
    }
}
