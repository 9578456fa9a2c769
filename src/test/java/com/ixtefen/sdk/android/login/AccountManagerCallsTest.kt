package com.ixtefen.sdk.android.login

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.bind.listener.OnBindPlatformInfoListener
import com.ixtefen.sdk.android.bind.model.BindPlatformInfoResponse
import com.ixtefen.sdk.android.login.listener.OnLogoutListener
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginToken
import com.ixtefen.sdk.android.model.MSDKError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * AccountManager's other public calls, against the server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class AccountManagerCallsTest : LoginTestSupport() {

    @Test
    fun availableLoginPlatforms() {
        var platforms: Result<List<Int>>? = null
        AccountManager(host).getAvailableLoginPlatforms { platforms = it }
        waitUntil("the platforms") { platforms != null }

        assertEquals(listOf(1, 3, 4, 8, 13, 14), platforms!!.unwrap())
    }

    @Test
    fun platformBindingTokenThenBindingInfo() {
        val manager = AccountManager(host)
        val statuses = Statuses()
        manager.login(LoginParams(8), statuses)
        val proxy = startedActivity()
        returnResult(startedActivity(), proxy)
        waitForEnd(statuses)
        assertTrue(manager.getPlatformAccessToken(8).startsWith("google."))

        var bindToken: Result<LoginToken>? = null
        manager.getPlatformBindingToken(3) { bindToken = it }
        val bindProxy = startedActivity()
        returnResult(startedActivity(), bindProxy)
        waitUntil("the binding token") { bindToken != null }
        assertEquals(3, bindToken!!.unwrap()!!.loginPlatform)
        manager.onBindPlatformCompleted()

        var info: Any? = null
        manager.getPlatformBindingInfo(object : OnBindPlatformInfoListener {
            override fun onSuccess(response: BindPlatformInfoResponse) { info = response }
            override fun onFailure(error: MSDKError) { info = error }
        })
        waitUntil("the binding info") { info != null }
        assertTrue(info is BindPlatformInfoResponse)
        assertEquals(8, AccountManager.getLoginPlatformType())
    }

    @Test
    fun logoutWithListener() {
        val manager = AccountManager(host)
        loginAsGuest(manager)

        var loggedOut: Boolean? = null
        manager.logout(object : OnLogoutListener {
            override fun onLogout(isSuccess: Boolean) { loggedOut = isSuccess }
        })
        waitUntil("the logout") { loggedOut != null }

        assertEquals(true, loggedOut)
        assertFalse(AccountManager.isLoggedIn())
    }

    @Test
    fun guestAccountCalls() {
        val manager = AccountManager(host)
        loginAsGuest(manager)
        val uid = manager.getGuestUID()
        assertTrue(manager.hasGuestAccount())
        assertEquals(uid, AccountManagerInternal.getGuestUIDIfLogin())

        assertEquals(uid, manager.deleteGuest())
        waitUntil("the logout") { !AccountManager.isLoggedIn() }
        assertFalse(manager.hasGuestAccount())
    }
}
