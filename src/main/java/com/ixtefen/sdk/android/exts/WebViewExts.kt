/*
 * Extension helpers for loading a WebView through HttpClientManager's host switching, turning a
 * string map into query text, and toggling WebView pinch zoom.
 */
package com.ixtefen.sdk.android.exts

import android.net.Uri
import android.webkit.WebView
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.http.HttpClientManager
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

suspend fun WebView.loadUrlWithAutoSwitch(url: String): Result<String> {
    val newUrlResult = HttpClientManager.autoSwitchHost(url)
    if (newUrlResult is Result.Success) {
        loadUrl(newUrlResult.data)
    }
    if (newUrlResult is Result.Failure) {
        // fall back to the original url when no host could be switched to
        loadUrl(url)
    }
    // The switch result is returned, not the URL that was loaded, so a Failure still means the
    // original url was loaded.
    return newUrlResult
}

//region URL READ / MERGE
fun Map<String, String>.toUrlParams(): String {
    return try {
        val charset = Charsets.UTF_8
        entries.joinToString("&") {
            // Keys and values are encoded separately, so {"a b": "x&y"} becomes a+b=x%26y, and an
            // empty map yields an empty string.
            URLEncoder.encode(it.key, charset.name()) + "=" +
                    URLEncoder.encode(it.value, charset.name())
        }
    } catch (e : UnsupportedEncodingException) {
        ""
    }
}

fun Map<String, String>.buildUrlWithParams(url: String): String {
    val uri = Uri.parse(url).buildUpon()
    for ((key, value) in this) {
        // Parameters are appended after any query already in url, so a key that is already present
        // is repeated rather than replaced.
        uri.appendQueryParameter(key, value)
    }
    return uri.build().toString()
}
//endregion

fun WebView.setZoomByGesture(enable: Boolean) {
    settings.apply {
        setSupportZoom(enable)
        builtInZoomControls = enable
    }
}
