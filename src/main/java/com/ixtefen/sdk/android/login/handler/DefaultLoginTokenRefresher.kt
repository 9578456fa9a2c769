/*
 * Refreshes an access token from the session's stored refresh token and reports every outcome
 * through the callback rather than returning it. The token is checked locally first, so bad input
 * fails at once without network work. Otherwise it launches on the main thread, runs the LoginApi
 * call on the IO dispatcher, and turns a successful response into an AuthToken built with the
 * given login params. Work runs in the constructor's scope, so cancelling that scope also drops
 * the pending callback.
 */
package com.ixtefen.sdk.android.login.handler

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.api.LoginApi
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DefaultLoginTokenRefresher(
    coroutineScope: CoroutineScope
) : LoginTokenOwner, CoroutineScope by coroutineScope {

    override fun refreshToken(
        session: LoginSession,
        loginParams: LoginParams,
        callback: Callback<AuthToken>
    ) {
        val token = session.token
        if (token == null) {
            callback.onResult(Result.Failure(LoginError.REFRESH_TOKEN_FAILED.withCauseMessage(null)))
            return
        }
        val refreshToken = token.refreshToken
        // A null or empty refresh token, or one already flagged as expired, is rejected before any
        // request is made.
        if (refreshToken.isNullOrEmpty() || token.isRefreshTokenExpired()) {
            callback.onResult(
                Result.Failure(
                    LoginError.REFRESH_TOKEN_FAILED
                        .withCauseMessage("Refresh token is empty or expired")
                        .withCauseMessage(null)
                )
            )
            return
        }
        launch(Dispatchers.Main.immediate) {
            val result = withContext(MSDKDispatchers.IO) {
                LoginApi.refreshToken(refreshToken)
            }
            callback.onResult(
                when (result) {
                    is Result.Success -> Result.Success(result.data.toAuthToken(loginParams))
                    is Result.Failure -> result
                }
            )
        }
    }
}
