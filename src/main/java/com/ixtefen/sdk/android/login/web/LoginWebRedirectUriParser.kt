/*
 * Reads the "code" value from a redirect URL and exchanges it for a token. getTokenResponse starts
 * on the main dispatcher and reports a failure through the callback at once if no code is found.
 * Otherwise it runs the exchange on the IO dispatcher and comes back to the main dispatcher for
 * the callback. getToken wraps this and maps a successful response to an AuthToken for the given
 * platform type.
 */
package com.ixtefen.sdk.android.login.web

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.toAuthToken
import com.ixtefen.sdk.android.login.web.api.LoginWebApi
import com.ixtefen.sdk.android.webview.WebRedirectUriParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class LoginWebRedirectUriParser(url: String) : WebRedirectUriParser(url) {
    fun getTokenResponse(
        coroutineScope: CoroutineScope,
        callback: Callback<AuthTokenResponse>,
    ) {
        // Main.immediate runs the body right away when already on the main thread, so a missing
        // code reaches the callback without waiting for a new dispatch.
        coroutineScope.launch(Dispatchers.Main.immediate) {
            val code = getCode().onFailure {
                callback.onResult(Result.Failure(it.withCauseMessage(null)))
                return@launch
            }

            // Exchange the authorization code for a token off the main thread
            val apiResult = withContext(MSDKDispatchers.IO) {
                // The failure branch above has already returned from launch, so code can only be a
                // Success here.
                LoginWebApi.exchangeTokenByCode((code as Result.Success<String>).data)
            }
            callback.onResult(apiResult)
        }
    }

    fun getToken(
        coroutineScope: CoroutineScope,
        platformType: Int,
        callback: Callback<AuthToken>
    ) {
        getTokenResponse(coroutineScope) {
            it.onSuccess { response ->
                callback.onResult(response.toAuthToken(platformType, LoginError.ACCESS_TOKEN_EXCHANGE_FAILED))
            }.onFailure { e ->
                callback.onResult(Result.Failure(e.withCauseMessage(null)))
            }
        }
    }

    /**
     * Only logs how reading the code went; getTokenResponse turns a failure into the callback
     * result.
     */
    private fun getCode(): Result<String> {
        return getValue("code")
            .onSuccess {
                Logger.d("parseAuthorizeUrl success")
            }.onFailure {
                Logger.w("parseAuthorizeUrl failed")
            }
    }
}
