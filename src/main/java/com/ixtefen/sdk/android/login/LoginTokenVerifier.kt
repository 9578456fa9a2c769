/*
 * Keeps a stored login session's token usable by using timestamps and configured intervals to
 * choose whether to skip checking, inspect the token with the server, or refresh it first.
 * verifyToken is the entry point. Inspection launches on the activity's lifecycle scope, which
 * this class delegates to, and every outcome reaches the OnLoginListener as a session status
 * change. A successful refresh overwrites the token in LoginSharedPref and in the caller's session
 * object. Certain inspection failures are retried with a refresh, and if that refresh also fails,
 * invalidSession runs before the closed status is reported.
 */
package com.ixtefen.sdk.android.login

import android.app.Activity
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginApi
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.TokenErrorReason
import com.ixtefen.sdk.android.login.handler.DefaultLoginTokenRefresher
import com.ixtefen.sdk.android.login.handler.LoginHandlersFactory
import com.ixtefen.sdk.android.login.listener.OnLoginListener
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import com.ixtefen.sdk.android.login.storage.LoginSharedPref
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.model.PlatformType
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * invalidSession is called only when a refresh attempted after a failed inspection also fails.
 */
class LoginTokenVerifier(
    activity: Activity,
    private val invalidSession: (LoginSession) -> Unit
) : CoroutineScope by activity.lifecycleScope {

    /**
     * Lazy, so the token owner is obtained only when a session holding a FACEBOOK token actually
     * needs a refresh.
     */
    private val facebookTokenRefresher by lazy {
        LoginHandlersFactory.getTokenOwner(activity, PlatformType.FACEBOOK)
    }
    private val defaultLoginTokenRefresher by lazy {
        // This verifier is passed in as the refresher's coroutine scope.
        DefaultLoginTokenRefresher(this)
    }

    fun verifyToken(session: LoginSession, loginParams: LoginParams, listener: OnLoginListener) {
        // verify access token by inspect api
        val token = session.token
        // A session without a token returns with no listener callback at all.
        if (token == null) return
        val now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
        val lastInspectionInterval = now - token.lastInspectTimeInSeconds
        // The configured intervals are in milliseconds and are converted to seconds before
        // comparing. Example: an inspectTokenInterval of 3,600,000 ms is 3600 s, so a token
        // inspected 1800 s ago only has its current status reported, with no network call.
        if (lastInspectionInterval <= TimeUnit.MILLISECONDS.toSeconds(MSDK.configs.inspectTokenInterval)) {
            Logger.d("no need for another inspection - last ${TimeUnit.SECONDS.toMinutes(lastInspectionInterval)} minutes ago")
            listener.onSessionStatusChanged(session.status)
            return
        }
        // refresh token if it is about to expire
        val refreshTokenInterval = token.expiryTimeInSeconds - now
        // A negative value means the token has already expired. Example: with 1000 s left and a
        // refreshTokenInterval of 86,400,000 ms (86,400 s), it refreshes first. The lambda is the
        // failure callback, so inspection follows only a failed refresh; a successful refresh just
        // reports TOKEN_AVAILABLE.
        if (refreshTokenInterval < 0 || refreshTokenInterval < TimeUnit.MILLISECONDS.toSeconds(MSDK.configs.refreshTokenInterval)) {
            refreshToken(session, loginParams, listener) {
                inspectToken(session, loginParams, listener)
            }
        } else {
            Logger.d("${TimeUnit.SECONDS.toHours(refreshTokenInterval)} hours until the token expires")
            inspectToken(session, loginParams, listener)
        }
    }

    private fun inspectToken(session: LoginSession, loginParams: LoginParams, listener: OnLoginListener) {
        val token = session.token
        if (token == null) return
        // Main.immediate runs without a dispatch when the caller is already on the main thread,
        // and listener callbacks are made on main.
        launch(Dispatchers.Main.immediate) {
            val result = withContext(MSDKDispatchers.IO) {
                LoginApi.inspectToken(token.accessToken)
            }
            when (result) {
                is Result.Success -> {
                    Logger.d("inspection success", true)
                    // Saving the inspect time lets later verifyToken calls skip inspection within
                    // the configured interval.
                    LoginSharedPref.build(loginParams).saveLastTokenInspectTime()
                    listener.onSessionStatusChanged(LoginSessionStatus.TOKEN_AVAILABLE)
                }
                is Result.Failure -> {
                    // A null message becomes an empty string. It matches none of the retry codes,
                    // and its error comes from TokenErrorReason or falls back to INVALID_TOKEN.
                    handleInspectTokenError(result.error.message ?: "", session, loginParams, listener)
                }
            }
        }
    }

    private fun handleInspectTokenError(
        errorCode: String,
        session: LoginSession,
        loginParams: LoginParams,
        listener: OnLoginListener
    ) {
        Logger.w("inspection error $errorCode")
        // Computed up front because it is used both for codes that are not retried and when no
        // refresher supports the token.
        val tokenError = TokenErrorReason.toError(errorCode) ?: LoginError.INVALID_TOKEN

        when (errorCode) {
            // backend errors that are retried with a token refresh
            "invalid_grant", "error_token", "error_token_session" -> {
                refreshToken(session, loginParams, listener) { error ->
                    invalidSession(session)
                    listener.onSessionStatusChanged(
                        LoginSessionStatus.CLOSED_WITH_ERROR,
                        if (error.code == CommonError.UNSUPPORTED_OPERATION.code) tokenError else error
                    )
                }
            }
            else -> {
                listener.onSessionStatusChanged(LoginSessionStatus.CLOSED_WITH_ERROR, tokenError)
            }
        }
    }

    private fun refreshToken(
        session: LoginSession,
        loginParams: LoginParams,
        listener: OnLoginListener,
        onFailed: (MSDKError) -> Unit
    ) {
        Logger.d("refresh token")
        // FACEBOOK tokens go to facebookTokenRefresher, GARENA, GUEST and MOBILE_NUMBER ones go to
        // the default refresher, and any other type has none.
        val tokenOwner = when {
            session.matchToken(PlatformType.FACEBOOK) ->
                facebookTokenRefresher

            session.matchToken(PlatformType.GARENA) ||
                    session.matchToken(PlatformType.GUEST) ||
                    session.matchToken(PlatformType.MOBILE_NUMBER) ->
                defaultLoginTokenRefresher

            else -> null
        }
        if (tokenOwner != null) {
            tokenOwner.refreshToken(session, loginParams) { result ->
                when (result) {
                    is Result.Success -> {
                        val newToken = result.data
                        val status = LoginSessionStatus.TOKEN_AVAILABLE
                        // The new token is persisted and also written into the same session object
                        // the caller passed, so both reflect the refresh before the listener is
                        // told.
                        LoginSharedPref.build(loginParams).saveToken(newToken)
                        session.token = newToken
                        session.status = status
                        listener.onSessionStatusChanged(status)
                    }
                    is Result.Failure -> {
                        onFailed(result.error)
                    }
                }
            }
        } else {
            // Without a refresher, onFailed runs at once. Called from verifyToken, this goes
            // straight to inspecting the old token.
            onFailed(CommonError.UNSUPPORTED_OPERATION)
        }
    }
}
