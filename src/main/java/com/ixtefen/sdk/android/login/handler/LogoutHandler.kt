/*
 * Logs the user out on the server, then clears local login and bind state and tells a single
 * listener the outcome. logout stores the listener and watches the activity so the listener is
 * dropped when the activity is destroyed. It runs the server request in GlobalScope, so the
 * request can finish after the activity is gone. notifyListener clears local state on success,
 * calls the listener, then unregisters the watcher. Third-party sign-outs run in the scope taken
 * from the activity and are not awaited.
 */
package com.ixtefen.sdk.android.login.handler

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.bind.AccountBinder
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.getCoroutineScope
import com.ixtefen.sdk.android.exts.whenDestroy
import com.ixtefen.sdk.android.lifecycle.ActivityLifecycleCompat
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.AccountManagerInternal
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.listener.OnLogoutListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LogoutHandler(
    private val activity: Activity,
    private val accountBinder: AccountBinder,
) : CoroutineScope by activity.getCoroutineScope() {

    private var activityMonitor: ActivityLifecycleCompat.ActivityLifecycleRegister? = null

    private var listenerRef: OnLogoutListener? = null

    fun logout(
        listener: OnLogoutListener?,
        ignoreServerError: Boolean
    ) {
        listenerRef = listener

        activityMonitor = activity.whenDestroy {
            "${it::class.qualifiedName.orEmpty()}:${it.hashCode()}".let { activityName ->
                Logger.i("$activityName is destroying, clearing logout listener")
            }
            listenerRef = null // Avoid leakage
        }

        GlobalScope.launch(Dispatchers.Main.immediate) {
            runCatching {
                val result = requestServerLogout()
                val isSuccess = result is Result.Success
                // The outcome is true when the server accepted the logout, when server errors
                // are ignored, or when there is no valid token and so no server session to end.
                // For example, a Result.Failure with ignoreServerError true still counts as
                // success and clears local state.
                ignoreServerError || isSuccess || (result as? Result.Failure)?.error == LoginError.INVALID_TOKEN
            }.onFailure {
                Logger.e(it)
                // ignore result depends on ignoreServerError
                notifyListener(ignoreServerError)
            }.onSuccess {
                Logger.i("Handling logout result: $it, if listener exists: ${listenerRef != null}")
                notifyListener(it)
            }
        }
    }

    private fun notifyListener(isSuccess: Boolean) {
        // Clear the local session on success, then call the listener interface if exists.
        if (isSuccess) logoutLocally()
        listenerRef?.onLogout(isSuccess)
        // Reset the fields after notifying the result.
        listenerRef = null
        activityMonitor?.unregister()
        activityMonitor = null
    }

    private fun clearLocalLoginSession() {
        // log out third party platforms
        logoutThirdPartyPlatforms()
        AccountManagerInternal.clearLoginSession()
        accountBinder.clearGuestBindSession()
        accountBinder.clearPlatformBindSession()
    }

    private suspend fun requestServerLogout(): Result<String> {
        // When no session is active, this falls back to the last login token. With neither, or
        // with a token that is invalid or has an empty access token, no request is sent and the
        // result is INVALID_TOKEN.
        val token = AccountManagerInternal.activeSession?.token
            ?: AccountManagerInternal.getLastLoginToken() ?: return Result.Failure(LoginError.INVALID_TOKEN)
        if (!token.isValid || token.accessToken.isEmpty()) {
            return Result.Failure(LoginError.INVALID_TOKEN)
        }

        return withContext(MSDKDispatchers.IO) {
            serverLogout(token.accessToken, token)
        }
    }

    fun logoutLocally() {
        clearLocalLoginSession()
        AccountManagerInternal.notifyLogoutSuccess()
    }

    fun logoutThirdPartyPlatforms() {
        // This is launched in the activity-derived scope and not awaited, so clearing the local
        // session goes ahead without waiting for third-party results.
        launch(Dispatchers.Main.immediate) {
            val unAuthResult = ThirdPartyUnAuthHandler(activity).unAuthorize()
            Logger.i("logging out third-party platforms, result: $unAuthResult")
        }
    }
}
