/*
 * Where a web login starts and where it ends: the login page, the redirect uri the page goes to
 * with its code, and the query parameters the page gets.
 */
package com.ixtefen.sdk.android.login.web.model

import android.os.Parcelable
import com.ixtefen.sdk.android.exts.toUrlParams
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.webview.WebRedirectUriParser
import kotlinx.parcelize.Parcelize

@Parcelize
class WebAuthConfig(
    val authUrl: String,
    val redirectUri: String,
    val params: MutableMap<String, String>,
) : Parcelable {

    fun isValidRedirectUri(url: String): Boolean = WebRedirectUriParser.isExpected(redirectUri, url)

    // authUrl ends with its query separator, so the parameters follow it directly; the page is
    // told where to send its code.
    fun buildAuthUrl(loginParams: LoginParams): String =
        authUrl + (params + ("redirect_uri" to redirectUri)).toUrlParams()
}
