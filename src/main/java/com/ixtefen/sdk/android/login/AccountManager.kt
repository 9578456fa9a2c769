/*
 * Handles account operations for one Activity: login, guest and platform account binding, logout,
 * restoring the last login, guest backup and recovery, and compliance calls. Most work goes to
 * lazily built helpers that depend on each other. The auth launcher is given invalidSession, the
 * binder gets this manager and that launcher, and the logout handler gets the binder, so building
 * one helper builds the helpers it depends on. Asynchronous entry points launch on
 * Dispatchers.Main.immediate inside the Activity's lifecycle scope, so they stop when that scope
 * is cancelled. Companion functions read the saved token and the active session without needing an
 * instance.
 */
package com.ixtefen.sdk.android.login

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.bind.AccountBinder
import com.ixtefen.sdk.android.bind.listener.OnBindPlatformInfoListener
import com.ixtefen.sdk.android.component.ComponentLoader
import com.ixtefen.sdk.android.deviceId.DeviceIdManager
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.guest.GuestAccountManager
import com.ixtefen.sdk.android.login.handler.LoginHandlersFactory
import com.ixtefen.sdk.android.login.handler.LogoutHandler
import com.ixtefen.sdk.android.login.handler.PostRestoreLoginHandler
import com.ixtefen.sdk.android.login.listener.OnLoginListener
import com.ixtefen.sdk.android.login.listener.OnLogoutListener
import com.ixtefen.sdk.android.login.listener.VerifyRealNameCallback
import com.ixtefen.sdk.android.login.model.GuestAccount
import com.ixtefen.sdk.android.login.model.LoginBindParams
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import com.ixtefen.sdk.android.login.model.LoginToken
import com.ixtefen.sdk.android.login.model.PlayerInfo
import com.ixtefen.sdk.android.login.model.RealNameInfo
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.model.PlatformType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Delegates CoroutineScope to the given scope, so every bare launch in this class is a child of
 * it. Because this constructor is private, callers always get the Activity's lifecycleScope.
 */
class AccountManager private constructor(
    internal val activity: Activity,
    scope: CoroutineScope,
) : CoroutineScope by scope {

    constructor(activity: Activity) : this(activity, activity.lifecycleScope)

    /**
     * invalidSession is passed as a function reference, which gives the launcher a way to clear
     * local login state and invalidate a session.
     */
    private val loginAuthLauncher: LoginAuthLauncher by lazy {
        LoginAuthLauncher(activity, ::invalidSession)
    }

    private val guestAccountManager: GuestAccountManager by lazy {
        GuestAccountManager(activity)
    }

    /**
     * Built with this manager as its coroutine scope and with the same launcher used for login, so
     * binding follows the same auth path and lifecycle.
     */
    private val accountBinder: AccountBinder by lazy {
        AccountBinder(this, loginAuthLauncher)
    }

    /**
     * Shares the single binder instance instead of creating one of its own.
     */
    private val logoutHandler: LogoutHandler by lazy {
        LogoutHandler(activity, accountBinder)
    }

    fun login(
        @LoginPlatformType platform: Int,
        listener: OnLoginListener,
    ) {
        val loginParams = LoginParams(platform)
        this.login(loginParams, listener)
    }

    fun login(
        loginParams: LoginParams,
        listener: OnLoginListener,
    ) {
        // Plain logins, restoreLogin and both login overloads all end up here, and each status
        // change is passed to the caller unchanged.
        loginAuthLauncher.login(loginParams, object : OnLoginListener {
            override fun onSessionStatusChanged(status: LoginSessionStatus, error: MSDKError?) {
                listener.onSessionStatusChanged(status, error)
            }
        })
    }

    // ================================================= Account Binding =================================================
    //guest
    fun getGuestBindingTokenV2(@LoginPlatformType platform: Int, callback: Callback<LoginToken>) {
        // Tags the request with the GUEST_SWAP scenario, which sets it apart from
        // APP_PLATFORM_BIND used by getPlatformBindingToken. Both kinds reach the binder through
        // the same getBindingToken call.
        val bindParams = LoginBindParams(platform, LoginScenario.GUEST_SWAP)
        getGuestBindingToken(bindParams, callback)
    }

    fun getGuestBindingTokenV2(loginParams: LoginParams, callback: Callback<LoginToken>) {
        val bindParams = LoginBindParams(loginParams, LoginScenario.GUEST_SWAP)
        getGuestBindingToken(bindParams, callback)
    }

    private fun getGuestBindingToken(loginParams: LoginBindParams, callback: Callback<LoginToken>) {
        accountBinder.getBindingToken(loginParams, callback)
    }

    fun onBindGuestSuccess(listener: OnLoginListener) {
        // The binder call suspends. On success the local guest account is deleted before
        // TOKEN_AVAILABLE is reported, so the listener is notified only after the deletion. On
        // failure the binder's error is reported with CLOSED_WITH_ERROR and the guest account is
        // left in place.
        launch(Dispatchers.Main.immediate) {
            when (val result = accountBinder.onBindGuestSuccess()) {
                is Result.Success -> {
                    // delete the local guest account
                    guestAccountManager.deleteAccount()
                    listener.onSessionStatusChanged(LoginSessionStatus.TOKEN_AVAILABLE, null)
                }
                is Result.Failure -> {
                    listener.onSessionStatusChanged(LoginSessionStatus.CLOSED_WITH_ERROR, result.error)
                }
            }
        }
    }

    /**
     * Clears the pending guest bind session and signs out of third-party platforms. The local
     * guest account is not touched.
     */
    fun onBindGuestFailure() {
        accountBinder.clearGuestBindSession()
        logoutHandler.logoutThirdPartyPlatforms()
    }

    fun getPlatformBindingInfo(listener: OnBindPlatformInfoListener) {
        accountBinder.getPlatformBindingInfo(listener)
    }

    // platform
    fun getPlatformBindingToken(@LoginPlatformType platform: Int, callback: Callback<LoginToken>) {
        val loginParams = LoginBindParams(platform, LoginScenario.APP_PLATFORM_BIND)
        getPlatformBindingToken(loginParams, callback)
    }

    fun getPlatformBindingToken(loginParams: LoginParams, callback: Callback<LoginToken>) {
        val bindParams = LoginBindParams(loginParams, LoginScenario.APP_PLATFORM_BIND)
        getPlatformBindingToken(bindParams, callback)
    }

    private fun getPlatformBindingToken(loginParams: LoginBindParams, callback: Callback<LoginToken>) {
        accountBinder.getBindingToken(loginParams, callback)
    }

    fun onBindPlatformCompleted() {
        accountBinder.clearPlatformBindSession()
    }
    // =============================================== Account Binding ===================================================

    internal fun invalidSession(session: LoginSession) {
        // A bind or swap session is not the active one, so it leaves the main login alone.
        if (session === AccountManagerInternal.activeSession) logoutHandler.logoutLocally()
        session.invalid()
    }

    /**
     * A non-forced logout reports to the listener. logoutDirectly forces the logout and reports to
     * no one, which is the path deleteGuest uses.
     */
    fun logout(listener: OnLogoutListener) {
        logoutHandler.logout(listener, ignoreServerError = false)
    }

    fun logoutDirectly() {
        logoutHandler.logout(listener = null, ignoreServerError = true)
    }

    /**
     * JvmOverloads gives Java callers a no-argument restoreLogin that uses a no-op callback.
     */
    @JvmOverloads
    fun restoreLogin(callback: Callback<String> = Callback {}) {
        // Refreshes the device id before reading the saved record. It then logs in again with the
        // record's platform.
        launch(Dispatchers.Main.immediate) {
            DeviceIdManager.refreshDeviceId()

            // Null when nothing is stored or when the stored token fails isValid. In that case the
            // callback gets INVALID_TOKEN and no login is attempted.
            val token = getLastLoginRecord()
            when (token) {
                null -> {
                    val error = LoginError.INVALID_TOKEN withCauseMessage "There is no last login record"
                    callback.onResult(Result.Failure(error))
                }

                else -> {
                    login(
                        token.loginPlatform,
                        object : OnLoginListener {
                            override fun onSessionStatusChanged(status: LoginSessionStatus, error: MSDKError?) {
                                when (status) {
                                    // Intermediate statuses are ignored, so the callback fires
                                    // only on a terminal status.
                                    LoginSessionStatus.CREATED, LoginSessionStatus.OPENING -> {
                                        // do nothing
                                    }

                                    LoginSessionStatus.TOKEN_AVAILABLE -> {
                                        // A new coroutine is needed because notifyRestoreLogin
                                        // suspends and this listener method does not. All
                                        // post-restore handlers finish before success is reported.
                                        this@AccountManager.launch(Dispatchers.Main.immediate) {
                                            notifyRestoreLogin()
                                            callback.onResult(Result.SUCCESS)
                                        }
                                    }

                                    LoginSessionStatus.CLOSED,
                                    LoginSessionStatus.CLOSED_WITH_ERROR,
                                    LoginSessionStatus.INSPECTION_WITH_ERROR -> {
                                        // Falls back to LOGIN_FAILED when the status carries no
                                        // error, and the cause message then becomes an empty
                                        // string. For example, CLOSED with a null error gives
                                        // Failure(LOGIN_FAILED withCauseMessage "").
                                        val err = error ?: LoginError.LOGIN_FAILED
                                        val causeMessage = error?.message.orEmpty()
                                        callback.onResult(
                                            Result.Failure(err withCauseMessage causeMessage)
                                        )
                                    }
                                }
                            }
                        }
                    )
                }
            }
        }
    }

    /**
     * Each handler runs concurrently in its own child coroutine. coroutineScope returns only after
     * every child has finished.
     */
    internal suspend fun notifyRestoreLogin() = coroutineScope {
        ComponentLoader.getComponents(PostRestoreLoginHandler::class).forEach { handler ->
            launch {
                // runCatching also catches CancellationException, which is why the exception is
                // checked and rethrown after this.
                val error = runCatching {
                    handler.onRestoreLogin(activity)
                }.exceptionOrNull()
                // handler failures are ignored, cancellation is propagated
                if (error is CancellationException) {
                    throw error
                }
            }
        }
    }

    /**
     * Guest credentials already held take priority. The account is returned at once only when both
     * uid and password are non-empty. If either is empty, for example an empty uid with a stored
     * password, the call falls through to findBackAccount.
     */
    fun findBackGuest(callback: Callback<GuestAccount>) {
        // find back from cloud
        val username = getGuestUID()
        val password = getGuestPassword()
        if (username.isNotEmpty() && password.isNotEmpty()) {
            Logger.d("find back guest via cloud")
            val account = GuestAccount(username, password)
            callback.onResult(Result.Success(account))
            return
        }

        guestAccountManager.findBackAccount(callback)
    }

    fun backupGuest(callback: Callback<GuestAccount>) {
        guestAccountManager.backupAccount(callback)
    }

    fun hasGuestAccount() = guestAccountManager.hasGuestAccount()

    fun deleteGuest(): String {
        // When the active token's platform type is GUEST, a forced logout runs before deletion. The
        // return value is whatever deleteAccount returns.
        if (getLoginPlatformType() == PlatformType.GUEST) {
            logoutDirectly()
        }
        return guestAccountManager.deleteAccount()
    }

    fun getGuestUID() = guestAccountManager.uid

    fun getGuestPassword() = guestAccountManager.password

    fun getPlatformAccessToken(@LoginPlatformType platform: Int) : String {
        // Returns an empty string when no token owner exists for the platform or when its access
        // token is null.
        return LoginHandlersFactory.getTokenOwner(activity, platform)?.accessToken.orEmpty()
    }

    fun getAvailableLoginPlatforms(callback: Callback<List<Int>>) {
        LoginPlatformFactory.getAvailablePlatforms(this, callback)
    }

    /**
     * compliance related methods
     */
    private fun getChannelAccountManager(): IChannelAccountManager? {
        // Uses the first registered IChannelAccountManager component. If none is loaded, each
        // compliance method below fails with UNSUPPORTED_OPERATION.
        return ComponentLoader.getComponents(IChannelAccountManager::class).firstOrNull()
    }

    fun verifyRealName(callback: VerifyRealNameCallback) {
        // The component lookup and the callback both run inside a coroutine on the main
        // dispatcher, tied to the Activity's scope.
        launch(Dispatchers.Main.immediate) {
            val channelAccountManager = getChannelAccountManager()
            if (channelAccountManager != null) {
                channelAccountManager.verifyRealName(activity, callback)
            } else {
                callback.onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION))
            }
        }
    }

    fun getRealNameInfo(callback: Callback<RealNameInfo>) {
        launch(Dispatchers.Main.immediate) {
            val channelAccountManager = getChannelAccountManager()
            if (channelAccountManager != null) {
                channelAccountManager.getRealNameInfo(activity, callback)
            } else {
                callback.onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION withCauseMessage null))
            }
        }
    }

    fun reportPlayerInfo(playerInfo: PlayerInfo, callback: Callback<String>) {
        launch(Dispatchers.Main.immediate) {
            val channelAccountManager = getChannelAccountManager()
            if (channelAccountManager != null) {
                channelAccountManager.reportPlayerInfo(activity, playerInfo, callback)
            } else {
                callback.onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION withCauseMessage null))
            }
        }
    }

    fun deleteAccount(callback: Callback<Boolean>) {
        launch(Dispatchers.Main.immediate) {
            val channelAccountManager = getChannelAccountManager()
            if (channelAccountManager != null) {
                channelAccountManager.deleteAccount(activity, callback)
            } else {
                callback.onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION withCauseMessage null))
            }
        }
    }

    companion object {
        @JvmStatic
        fun getLastLoginRecord(): LoginToken? {
            val storedToken = AccountManagerInternal.getLastLoginToken()
            // Returns null both when no token is stored and when the stored token fails isValid.
            return if (storedToken != null && storedToken.isValid) storedToken else null
        }

        @JvmStatic
        @LoginPlatformType
        fun getLoginPlatformType(): Int {
            // Returns UNKNOWN when there is no active token.
            return getActiveToken()?.loginPlatform ?: PlatformType.UNKNOWN
        }

        @JvmStatic
        fun isLoggedIn(): Boolean {
            // True only when an active session exists and its status is TOKEN_AVAILABLE. Any other
            // status, including OPENING, counts as not logged in.
            return AccountManagerInternal.activeSession?.status == LoginSessionStatus.TOKEN_AVAILABLE
        }
    }
}
