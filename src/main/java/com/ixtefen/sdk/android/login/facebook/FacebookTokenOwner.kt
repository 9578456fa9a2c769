/*
 * Supplies and refreshes the login token backed by the Facebook SDK's current AccessToken.
 * accessToken reads that token directly, while refreshToken first asks the Facebook SDK to
 * refresh an expired token and then passes the token to exchangeToken, which trades it with the
 * backend for an AuthToken. The exchange runs as a coroutine in the injected scope, with the
 * network call on MSDKDispatchers.IO and the callback on the main dispatcher. When the refresh
 * fails, or the backend rejects the grant or login status, the cached Facebook token is cleared so
 * later calls find none.
 */
package com.ixtefen.sdk.android.login.facebook

import com.facebook.AccessToken
import com.facebook.FacebookException
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.facebook.api.FacebookLoginApi
import com.ixtefen.sdk.android.login.handler.LoginTokenOwner
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.login.model.toAuthToken
import com.ixtefen.sdk.android.model.PlatformType
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Launches in exchangeToken use the scope passed in here, so cancelling that scope also cancels a
 * pending exchange and its callback.
 */
internal class FacebookTokenOwner(
    coroutineScope: CoroutineScope,
) : CoroutineScope by coroutineScope, LoginTokenOwner {
    /**
     * Gives an empty string both when there is no Facebook token and when it has expired, so
     * callers cannot tell these cases apart.
     */
    override val accessToken: String get() {
        val accessToken = AccessToken.getCurrentAccessToken()
        return if (accessToken != null && !accessToken.isExpired) {
            accessToken.token
        } else {
            ""
        }
    }

    override fun refreshToken(
        session: LoginSession,
        loginParams: LoginParams,
        callback: Callback<AuthToken>,
    ) {
        val accessToken = AccessToken.getCurrentAccessToken()
        // Only an expired token goes through the Facebook refresh; a valid token and a null one go
        // straight to exchangeToken, where null ends in ACCESS_TOKEN_INVALID_GRANT.
        if (accessToken != null && accessToken.isExpired) {
            AccessToken.refreshCurrentAccessTokenAsync(
                object : AccessToken.AccessTokenRefreshCallback {
                    override fun OnTokenRefreshed(accessToken: AccessToken?) {
                        Logger.d("facebook token refreshed")
                        // The refreshed token may be null, which exchangeToken reports as a
                        // failure.
                        exchangeToken(accessToken, loginParams, callback)
                    }

                    override fun OnTokenRefreshFailed(exception: FacebookException?) {
                        Logger.d("facebook token refresh failed:" + exception?.message.orEmpty())
                        // clear cached auth token
                        AccessToken.setCurrentAccessToken(null)
                        callback.onResult(Result.Failure(LoginError.REFRESH_TOKEN_FAILED.withCauseMessage(null)))
                    }
                }
            )
        } else {
            exchangeToken(accessToken, loginParams, callback)
        }
    }

    private fun exchangeToken(
        token: AccessToken?,
        loginParams: LoginParams,
        callback: Callback<AuthToken>,
    ) {
        if (token == null) {
            callback.onResult(Result.Failure(LoginError.ACCESS_TOKEN_INVALID_GRANT.withCauseMessage(null)))
            return
        }
        // With Main.immediate the coroutine starts without a dispatch when already on the main
        // thread, and the callback always runs on main after the IO work returns.
        launch(Dispatchers.Main.immediate) {
            val exchangedToken = withContext(MSDKDispatchers.IO) {
                val scenario = LoginScenario.from(loginParams).value
                FacebookLoginApi.exchangeFacebookToken(token.token, true, scenario)
            }
            if (exchangedToken is Result.Failure) {
                callback.onResult(Result.Failure(exchangedToken.error.withCauseMessage(null)))
                return@launch
            }
            // Any result that is not a Failure is treated as a Success here.
            val authTokenResult = (exchangedToken as Result.Success).data
                .toAuthToken(PlatformType.FACEBOOK, LoginError.ACCESS_TOKEN_EXCHANGE_FAILED)
            if (authTokenResult is Result.Success) {
                val authToken = authTokenResult.data
                // Stamps the exchange time in whole seconds, truncating, so 5,999 ms becomes 5 s.
                authToken.lastInspectTimeInSeconds =
                    TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
                callback.onResult(Result.Success(authToken))
            }
            if (authTokenResult is Result.Failure) {
                val error = authTokenResult.error
                // clear cached auth token
                if (error == LoginError.ACCESS_TOKEN_INVALID_GRANT
                    || error == LoginError.INVALID_LOGIN_STATUS
                    || error == LoginError.INVALID_TOKEN) {
                    AccessToken.setCurrentAccessToken(null)
                }
                callback.onResult(Result.Failure(error.withCauseMessage(null)))
            }
        }
    }

}
