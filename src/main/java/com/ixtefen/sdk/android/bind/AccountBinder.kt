/*
 * Completes account-binding flows: it swaps a stored guest-swap token plus the current guest token
 * for a new active session, gets a platform token for binding through the login launcher, and
 * fetches binding info for the signed-in account. onBindGuestSuccess reads both tokens from
 * LoginSharedPref and exchanges them over BindApi on the IO dispatcher. On success it installs the
 * session and clears the swap scenario's storage. getPlatformBindingInfo launches in the injected
 * scope and calls the listener on the main dispatcher, while getBindingToken passes launcher
 * callbacks straight through.
 */
package com.ixtefen.sdk.android.bind

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.bind.api.BindApi
import com.ixtefen.sdk.android.bind.listener.OnBindPlatformInfoListener
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.AccountManager
import com.ixtefen.sdk.android.login.AccountManagerInternal
import com.ixtefen.sdk.android.login.LoginAuthLauncher
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.getActiveToken
import com.ixtefen.sdk.android.login.listener.OnLoginListener
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginBindParams
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import com.ixtefen.sdk.android.login.model.LoginToken
import com.ixtefen.sdk.android.login.model.toAuthToken
import com.ixtefen.sdk.android.login.storage.LoginSharedPref
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.model.PlatformType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Delegating CoroutineScope to the injected scope means coroutines started by launch here belong
 * to that scope and are cancelled along with it.
 */
class AccountBinder internal constructor(
    coroutineScope: CoroutineScope,
    private val launcher: LoginAuthLauncher,
) : CoroutineScope by coroutineScope {

    suspend fun onBindGuestSuccess(): Result<LoginSession> {
        val token = LoginSharedPref.build(LoginScenario.GUEST_SWAP).getToken()
        // A missing or invalid swap token clears only the swap scenario's storage, so a stale swap
        // is not retried, and the default-scenario guest token is left untouched.
        if (token == null || !token.isValid) {
            clearGuestBindSession()
            return Result.Failure(LoginError.INVALID_TOKEN.withCauseMessage("invalid guest binding session"))
        }

        val sdkPref = LoginSharedPref.build()
        val guestToken = sdkPref.getToken()
            ?.takeIf { it.isValid }
            ?: kotlin.run {
                sdkPref.saveToken(null)
                return Result.Failure(LoginError.INVALID_TOKEN.withCauseMessage("invalid guest session"))
            }
        // reset last inspect time
        sdkPref.saveToken(guestToken.resetLastInspectTime())

        // The exchange runs on IO, and a Failure from BindApi passes through both when blocks
        // unchanged as the final result.
        val response = withContext(MSDKDispatchers.IO) {
            BindApi.exchangeGuestToken(token, guestToken)
        }
        // Conversion is given the swap token's loginPlatform, not the guest token's, along with
        // LOGIN_FAILED as the fallback error.
        val authToken: Result<AuthToken> = when (response) {
            is Result.Success ->
                response.data.toAuthToken(loginPlatform = token.loginPlatform, errorFallback = LoginError.LOGIN_FAILED)
            is Result.Failure -> response
        }
        // Even a successful exchange is rejected if the returned token fails isValid, so only a
        // usable token becomes a LoginSession.
        val result: Result<LoginSession> = when (authToken) {
            is Result.Success -> if (authToken.data.isValid) {
                Result.Success(LoginSession(authToken.data))
            } else {
                Result.Failure(LoginError.INVALID_TOKEN.withCauseMessage("invalid response"))
            }
            is Result.Failure -> authToken
        }
        // Only on success is the session made active, saved as the last login token, and the swap
        // token cleared. On failure the swap token is kept, so the call can be repeated.
        if (result is Result.Success) {
            AccountManagerInternal.activeSession = result.data
            AccountManagerInternal.saveLastLoginToken(result.data.token)
            clearGuestBindSession()
        }

        return result
    }

    fun clearGuestBindSession() {
        LoginSharedPref.build(LoginScenario.GUEST_SWAP).saveToken(null)
    }

    fun clearPlatformBindSession() {
        LoginSharedPref.build(LoginScenario.APP_PLATFORM_BIND).saveToken(null)
    }

    fun getBindingToken(params: LoginBindParams, callback: Callback<LoginToken>) {
        // A platformType of UNKNOWN is rejected before the launcher is touched, and the callback
        // fires synchronously on the caller's thread in that case.
        if (params.platformType == PlatformType.UNKNOWN) {
            callback.onResult(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage(null)))
            return
        }

        // Adapts the launcher's listener interface to the Callback so that both outcomes reach the
        // caller as a Result.
        // TOKEN_AVAILABLE carries no token, so the token is read back from the params' own store.
        val delegate = object : OnLoginListener {
            override fun onSessionStatusChanged(status: LoginSessionStatus, error: MSDKError?) {
                when (status) {
                    LoginSessionStatus.CREATED, LoginSessionStatus.OPENING -> Unit
                    LoginSessionStatus.TOKEN_AVAILABLE -> callback.onResult(
                        LoginSharedPref.build(params).getToken()?.let { Result.Success(it) }
                            ?: Result.Failure(LoginError.INVALID_TOKEN.withCauseMessage(null))
                    )
                    else -> callback.onResult(Result.Failure(error ?: LoginError.LOGIN_FAILED.withCauseMessage(null)))
                }
            }
        }
        launcher.login(params, delegate)
    }

    fun getPlatformBindingInfo(listener: OnBindPlatformInfoListener) {
        // platform types UNKNOWN and GUEST have no binding info
        when (AccountManager.getLoginPlatformType()) {
            PlatformType.UNKNOWN, PlatformType.GUEST -> {
                listener.onFailure(LoginError.INVALID_LOGIN_STATUS)
                return
            }
        }
        val accessToken = getActiveToken()?.accessToken
        // A null or empty access token is treated the same as an unsupported platform type and
        // reported as INVALID_LOGIN_STATUS.
        if (accessToken.isNullOrEmpty()) {
            listener.onFailure(LoginError.INVALID_LOGIN_STATUS)
            return
        }

        // The request runs on IO, but each listener call is switched to the MAIN dispatcher, so
        // exactly one of onSuccess or onFailure runs there.
        launch(MSDKDispatchers.IO) {
            when (val result = BindApi.getPlatformBindingInfo(accessToken)) {
                is Result.Success -> withContext(MSDKDispatchers.MAIN) {
                    listener.onSuccess(result.data)
                }
                is Result.Failure -> withContext(MSDKDispatchers.MAIN) {
                    listener.onFailure(result.error)
                }
            }
        }
    }
}
