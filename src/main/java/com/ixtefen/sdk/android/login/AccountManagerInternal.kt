/*
 * Holds the process-wide current login session and the persisted login tokens. Clearing a session
 * drops the in-memory session, the default-scenario token and the guest cookies together. The
 * account-swap scenario keeps its token in a separate LoginSharedPref store, which is read and
 * cleared on its own.
 */
package com.ixtefen.sdk.android.login

import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.guest.storage.GuestCookieStorage
import com.ixtefen.sdk.android.login.guest.storage.GuestSharedPrefStorage
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.login.storage.LoginSharedPref
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.utils.EventBus
import com.ixtefen.sdk.android.utils.Events

object AccountManagerInternal {

    @Volatile
    var activeSession: LoginSession? = null

    internal fun notifyLogoutSuccess() {
        EventBus.sendEvent(Events.LOGOUT)
    }

    internal fun clearLoginSession() {
        activeSession?.invalid()
        activeSession = null
        saveLastLoginToken(null)
        GuestCookieStorage().clearCookies()
    }

    internal fun getLastLoginToken() = LoginSharedPref.build().getToken()

    fun saveLastLoginToken(token: AuthToken?) = LoginSharedPref.build().saveToken(token)

    fun getGuestUIDIfLogin(): String? {
        if (AccountManager.getLoginPlatformType() == PlatformType.GUEST) {
            return GuestSharedPrefStorage().getUID()
        }
        return null
    }

    /**
     * clears the token stored for the account swap scenario
     */
    fun clearSwapSession() {
        LoginSharedPref.build(LoginScenario.ACCOUNT_SWAP).saveToken(null)
    }

    fun getSwapToken() = LoginSharedPref.build(LoginScenario.ACCOUNT_SWAP).getToken()
}
