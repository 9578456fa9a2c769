/*
 * Turns a token response into a Result holding an AuthToken or subclass: a generic version takes a
 * factory, and a shorthand builds a plain AuthToken.
 */
package com.ixtefen.sdk.android.login.model

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.api.TokenErrorReason
import com.ixtefen.sdk.android.model.MSDKError

internal fun <T : AuthToken> AuthTokenResponse.toAuthToken(
    loginPlatform: Int,
    factory: (String, Int) -> T,
    errorFallback: MSDKError,
): Result<T> {
    // A server error code wins over any token; codes TokenErrorReason does not map fall back to
    // errorFallback.
    if (!error.isNullOrEmpty()) {
        return Result.Failure(TokenErrorReason.toError(error) ?: errorFallback)
    }
    if (accessToken.isEmpty()) {
        return Result.Failure(errorFallback)
    }
    // The token's original platform comes from the response, while loginPlatform comes from the
    // caller.
    return Result.Success(
        factory(accessToken, platform).apply {
            this.expiryTimeInSeconds = this@toAuthToken.expiryTimeInSeconds
            this.openId = this@toAuthToken.openId
            this.refreshToken = this@toAuthToken.refreshToken
            this.refreshExpiryTimeInSeconds = this@toAuthToken.refreshExpiryTimeInSeconds
            this.primaryPlatform = this@toAuthToken.primaryPlatform
            this.loginPlatform = loginPlatform
        }
    )
}

internal fun AuthTokenResponse.toAuthToken(
    loginPlatform: Int,
    errorFallback: MSDKError,
): Result<AuthToken> {
    return toAuthToken(loginPlatform, ::AuthToken, errorFallback)
}
