/*
 * Runs one login attempt. It fails fast when offline, builds a session from a stored token only if
 * that token matches the requested platform and is still valid, and then either verifies the token
 * or opens the login UI. Params that carry a scenario, such as account swap, use their own token
 * store and never replace the active session. A wrapping listener keeps the session's status in
 * step with every reported change and invalidates the session when the grant is rejected.
 */
package com.ixtefen.sdk.android.login

import android.app.Activity

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.listener.OnLoginListener
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginScenarioCarrier
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import com.ixtefen.sdk.android.login.storage.LoginSharedPref
import com.ixtefen.sdk.android.login.ui.LoginProxyFragment
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.utils.NetworkUtils

/**
 * creates a LoginSession for the given LoginParams, then either verifies the
 * stored token or launches the login flow through LoginProxyFragment.
 */
class LoginAuthLauncher(
    private val activity: Activity,
    private val invalidSession: (LoginSession) -> Unit,
) {

    /**
     * Created lazily, so launches that never find a usable stored token never build a verifier.
     */
    private val loginTokenVerifier: LoginTokenVerifier by lazy {
        LoginTokenVerifier(activity, invalidSession)
    }

    fun login(params: LoginParams, onLoginListener: OnLoginListener) {
        if (!NetworkUtils.isNetworkConnected()) {
            onLoginListener.onSessionStatusChanged(LoginSessionStatus.CLOSED_WITH_ERROR, CommonError.NETWORK_EXCEPTION)
            return
        }
        val sharedPref = LoginSharedPref.build(params)
        val isScenarioCarrier = params is LoginScenarioCarrier
        // Account swap wipes its own stored token first, so a previously saved swap token is never
        // reused and the user goes through a fresh login.
        if (params is LoginScenarioCarrier && params.loginScenario == LoginScenario.ACCOUNT_SWAP) {
            sharedPref.saveToken(null)
        }
        val session = createSession(sharedPref, params)
        if (!isScenarioCarrier) {
            AccountManagerInternal.activeSession = session
        }
        when (session.status) {
            LoginSessionStatus.TOKEN_AVAILABLE -> {
                loginTokenVerifier.verifyToken(session, params, wrapListener(session, onLoginListener))
            }
            else -> {
                startLogin(session, params, onLoginListener)
            }
        }
    }

    private fun createSession(sharedPref: LoginSharedPref, params: LoginParams): LoginSession {
        // A token saved for another platform, or one that fails isValid, is dropped, and the
        // session then starts without a token.
        val token = sharedPref.getToken()?.takeIf {
            it.loginPlatform == params.platformType && it.isValid
        }
        return LoginSession(token)
    }

    private fun startLogin(session: LoginSession, loginParams: LoginParams, listener: OnLoginListener) {
        // Only a freshly created session moves to OPENING and launches the UI; any other status is
        // reported back unchanged and nothing is launched.
        val newStatus = if (session.status == LoginSessionStatus.CREATED) LoginSessionStatus.OPENING else session.status
        val wrappedListener = wrapListener(session, listener)
        wrappedListener.onSessionStatusChanged(newStatus)
        if (newStatus == LoginSessionStatus.OPENING) {
            launchLogin(session, loginParams, wrappedListener)
        }
    }

    private fun wrapListener(session: LoginSession, listener: OnLoginListener): OnLoginListener {
        return object : OnLoginListener {
            override fun onSessionStatusChanged(status: LoginSessionStatus, error: MSDKError?) {
                session.status = status
                // On an invalid-grant error, the session is handed to invalidSession before the
                // caller is told.
                if (error == LoginError.ACCESS_TOKEN_INVALID_GRANT) {
                    invalidSession(session)
                }
                listener.onSessionStatusChanged(status, error)
            }
        }
    }

    private fun launchLogin(session: LoginSession, loginParams: LoginParams, listener: OnLoginListener) {
        LoginProxyFragment.login(activity, loginParams) {
            if (it is Result.Success) {
                // The new token is set on the session and saved to the same params' store before
                // TOKEN_AVAILABLE is reported, so it is already persisted when listeners react.
                session.token = it.data
                LoginSharedPref.build(loginParams).saveToken(it.data)
                listener.onSessionStatusChanged(LoginSessionStatus.TOKEN_AVAILABLE)
            } else {
                listener.onSessionStatusChanged(LoginSessionStatus.CLOSED_WITH_ERROR, (it as Result.Failure).error)
            }
        }
    }
}
