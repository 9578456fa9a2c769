/*
 * Extracts a query value from a redirect URL and maps its absence to login errors. The companion
 * checks whether a URL matches an expected redirect by scheme, host and path.
 */
package com.ixtefen.sdk.android.webview

import android.net.Uri
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.model.CommonError

internal open class WebRedirectUriParser(
    private val url: String,
) {

    /**
     * The URL is parsed once. A parse failure becomes null, which getValue reports as
     * INVALID_PARAMETERS with a cause message.
     */
    private val uri: Uri? = runCatching { Uri.parse(url) }.getOrNull()

    fun getValue(key: String): Result<String> {
        val uri = uri
        if (uri == null) {
            val cause = CommonError.INVALID_PARAMETERS.withCauseMessage("redirect url parse failed")
            return Result.Failure(cause)
        }
        uri.getQueryParameter(key)?.takeIf { it.isNotEmpty() }
            ?.let {
                Logger.d("parse redirect uri success", false)
                return Result.Success(it)
            }
        return getError(uri)
    }

    private fun getError(uri: Uri): Result<String> {
        uri.getQueryParameter("error")?.takeIf { it.isNotEmpty() }
            ?.also {
                if (it == "access_denied") {
                    return Result.Failure(LoginError.USER_BANNED)
                }
            }
        return Result.Failure(CommonError.INVALID_PARAMETERS)
    }

    companion object {

        fun isExpected(expected: String, actual: String): Boolean {
            val expectedUri = runCatching { Uri.parse(expected) }.getOrNull()
            val actualUri = runCatching { Uri.parse(actual) }.getOrNull()
            return isExpected(expectedUri, actualUri)
        }

        fun isExpected(expectedUri: Uri?, actualUri: Uri?): Boolean {
            return (expectedUri != null) && (actualUri != null) &&
                    (expectedUri.scheme == actualUri.scheme) &&
                    (expectedUri.host == actualUri.host) &&
                    ((expectedUri.path ?: "") == (actualUri.path ?: ""))
        }
    }
}
