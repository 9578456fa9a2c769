/*
 * Fixed values of the login flows. REDIRECT_URL is where the web login page sends its code; the
 * WebView catches it before it loads. WEB_AUTH_URL is the Garena login page on the OAuth host.
 */
package com.ixtefen.sdk.android.login

import com.ixtefen.sdk.android.http.ApiHostManager
import com.ixtefen.sdk.android.http.ApiHostType

object LoginConstants {
    const val REDIRECT_URL = "msdk://oauth/callback"

    val WEB_AUTH_URL: String
        get() = "${ApiHostManager.getHost(ApiHostType.OAUTH).baseUrl()}/oauth/login?"
}
