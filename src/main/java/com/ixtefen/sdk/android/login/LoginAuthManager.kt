/*
 * Drives the platform authorization step behind a proxy screen, allowing at most one request at a
 * time. An atomic flag guards this: it is set by authorize or by a state restore, and cleared when
 * the caller reports completion or the activity is destroyed. The handler for the requested
 * platform comes from LoginHandlersFactory and is kept in activeHandler. A missing handler is
 * reported to the result owner as a failure.
 */
package com.ixtefen.sdk.android.login

import androidx.activity.result.ActivityResultCaller
import androidx.appcompat.app.AppCompatActivity

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.activity.ProxyActivity
import com.ixtefen.sdk.android.exts.whenDestroy
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.handler.LoginHandlersFactory
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginScenarioCarrier

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LoginAuthManager(
    private val activity: AppCompatActivity,
    private val activityResultCaller: ActivityResultCaller,
) {

    /**
     * Resolved as the last fragment of a ProxyActivity that is a LoginAuthOwner, otherwise the
     * activity itself if it implements that interface, otherwise null; when it is null, no failure
     * result is delivered.
     */
    private val owner: LoginAuthHandler.LoginAuthOwner?

    private var activeHandler: LoginAuthHandler? = null
    private val pendingLogin = AtomicBoolean(false)

    init {
        val supportFragmentManager = (activity as? ProxyActivity)?.supportFragmentManager
        owner = supportFragmentManager?.fragments?.filterIsInstance<LoginAuthHandler.LoginAuthOwner>()?.lastOrNull()
            ?: (activity as? LoginAuthHandler.LoginAuthOwner)

        activity.whenDestroy {
            clearPendingLogin()
        }
    }

    fun authorize(loginParams: LoginParams) {
        // compareAndSet makes every later call return early until clearPendingLogin resets the
        // flag, including calls from another thread.
        if (!pendingLogin.compareAndSet(false, true)) {
            Logger.d("Attempted to authorize while a request is pending.")
            return
        }
        activity.lifecycleScope.launch(Dispatchers.Main.immediate) {
            val platformType = loginParams.platformType
            val handler = getHandler(platformType)

            /**
             * when a login scenario is carried, sign out of the platform first
             */
            (loginParams as? LoginScenarioCarrier)?.run {
                LoginHandlersFactory.getUnAuthHandler(activity, platformType)?.unAuthorize()
            }
            if (handler != null) {
                handler.authorize(loginParams)
            } else {
                owner?.onResult(Result.Failure(LoginError.LOGIN_FAILED.withCauseMessage("login auth handler not found")))
            }
        }
    }

    private fun getHandler(platformType: Int): LoginAuthHandler? {
        activeHandler = LoginHandlersFactory.getAuthHandler(activity, activityResultCaller, platformType)
        return activeHandler
    }

    fun onRestoreSavedInstanceState(loginParams: LoginParams?) {
        // Marks a login as pending without launching anything, so a restored request is not
        // started again, and re-creates activeHandler for the saved platform.
        pendingLogin.set(true)
        loginParams?.let { getHandler(it.platformType) }
    }

    fun onAuthorizationCompleted() {
        clearPendingLogin()
    }

    private fun clearPendingLogin() {
        activeHandler = null
        pendingLogin.set(false)
    }
}
