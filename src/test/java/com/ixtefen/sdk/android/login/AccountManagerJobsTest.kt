/*
 * Runs the login jobs AccountManager offers end to end: guest, Garena web, Facebook, Google and
 * Play Games sign-in, restoring a stored login, binding a guest to Google, and logging out.
 * Third-party sign-ins are played by taking the proxy activity and the sign-in activity it starts,
 * then returning the latter's result to the proxy. The web login instead submits the page's form
 * with a real HTTP request. Each test checks the statuses the listener saw and the last login
 * record.
 */
package com.ixtefen.sdk.android.login

import android.net.Uri
import android.webkit.WebView
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.api.LoginApi
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import com.ixtefen.sdk.android.login.model.LoginToken
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The jobs GarenaImpl runs through AccountManager, each against the server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class AccountManagerJobsTest : LoginTestSupport() {

    @Test
    fun guestLoginStoresTheToken() {
        val statuses = loginAsGuest(AccountManager(host))

        // A guest login reports OPENING and then TOKEN_AVAILABLE with nothing in between, and it
        // records platform 4.
        assertEquals(listOf(LoginSessionStatus.OPENING, LoginSessionStatus.TOKEN_AVAILABLE), statuses.seen)
        val record = AccountManager.getLastLoginRecord()!!
        assertEquals(4, record.loginPlatform)
        assertEquals(record.accessToken, getActiveToken()!!.accessToken)
    }

    @Test
    fun garenaWebLogin() {
        val statuses = Statuses()
        AccountManager(host).login(LoginParams(1), statuses)
        val proxy = startedActivity()
        val web = startedActivity()
        val webView = web.findViewById<WebView>(com.ixtefen.sdk.android.login.web.R.id.webview)
        // The page loads asynchronously, and its URL carries the client_id and redirect_uri the
        // form needs.
        waitUntil("the login page to load") { shadowOf(webView).lastLoadedUrl != null }

        // The player logs in on the page, whose form sends the account, client id and redirect uri.
        val page = Uri.parse(shadowOf(webView).lastLoadedUrl)
        // Redirects are not followed, so the Location header of the submit reply can be handed to
        // the WebView client as the page's next URL.
        val submit = URL(
            "${server.baseUrl}/oauth/login/submit?account=player&client_id=${page.getQueryParameter("client_id")}" +
                "&redirect_uri=${URLEncoder.encode(page.getQueryParameter("redirect_uri"), "UTF-8")}"
        ).openConnection() as HttpURLConnection
        submit.instanceFollowRedirects = false
        // shouldOverrideUrlLoading is how the login screen sees the redirect; after it, the
        // screen's result goes back to the proxy.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, submit.getHeaderField("Location"))
        returnResult(web, proxy)
        waitForEnd(statuses)

        assertEquals(LoginSessionStatus.TOKEN_AVAILABLE, statuses.last)
        assertEquals(1, AccountManager.getLastLoginRecord()!!.loginPlatform)
    }

    @Test
    fun facebookLogin() {
        val statuses = Statuses()
        AccountManager(host).login(LoginParams(3), statuses)
        // The session already reads OPENING right after login() returns, before any activity
        // result.
        assertEquals(LoginSessionStatus.OPENING, AccountManagerInternal.activeSession!!.status) // as told
        val proxy = startedActivity()
        returnResult(startedActivity(), proxy)
        waitForEnd(statuses)

        assertEquals(LoginSessionStatus.TOKEN_AVAILABLE, statuses.last)
        assertEquals(3, AccountManager.getLastLoginRecord()!!.loginPlatform)
    }

    @Test
    fun googleLogin() {
        val statuses = Statuses()
        AccountManager(host).login(LoginParams(8), statuses)
        val proxy = startedActivity()
        returnResult(startedActivity(), proxy)
        waitForEnd(statuses)

        assertEquals(LoginSessionStatus.TOKEN_AVAILABLE, statuses.last)
        assertEquals(8, AccountManager.getLastLoginRecord()!!.loginPlatform)
    }

    @Test
    fun playGamesLogin() {
        val statuses = Statuses()
        AccountManager(host).login(LoginParams(14), statuses)
        // Play Games needs only its started activity, with no returned result, for the session to
        // end.
        startedActivity()
        waitForEnd(statuses)

        assertEquals(LoginSessionStatus.TOKEN_AVAILABLE, statuses.last)
        assertEquals(14, AccountManager.getLastLoginRecord()!!.loginPlatform)
    }

    @Test
    fun restoreLoginAtStartUp() {
        loginAsGuest(AccountManager(host))
        // Dropping the active session mimics a restart while the stored login stays on the device.
        AccountManagerInternal.activeSession = null // the app starts again

        var restored: Result<String>? = null
        AccountManager(host).restoreLogin { restored = it }
        waitUntil("the restore") { restored != null }

        assertTrue(restored!!.isSuccess)
        assertTrue(AccountManager.isLoggedIn())
    }

    @Test
    fun guestBindingTokenThenBindSuccess() {
        val manager = AccountManager(host)
        loginAsGuest(manager)
        val guestOpenId = AccountManager.getLastLoginRecord()!!.openId

        var bindToken: Result<LoginToken>? = null
        manager.getGuestBindingTokenV2(8) { bindToken = it }
        val proxy = startedActivity()
        returnResult(startedActivity(), proxy)
        waitUntil("the binding token") { bindToken != null }
        assertEquals(8, bindToken!!.unwrap()!!.loginPlatform)
        // The binding token belongs to the Google account, so its open id differs from the
        // guest's.
        assertNotEquals(guestOpenId, bindToken!!.unwrap()!!.openId)

        val bound = Statuses()
        manager.onBindGuestSuccess(bound)
        waitForEnd(bound)

        assertEquals(LoginSessionStatus.TOKEN_AVAILABLE, bound.last)
        val record = AccountManager.getLastLoginRecord()!!
        assertEquals(8, record.loginPlatform)
        // After the bind, the record moves to platform 8 but keeps the guest's open id, and the
        // guest account is gone.
        assertEquals(guestOpenId, record.openId)
        assertFalse(manager.hasGuestAccount())
    }

    @Test
    fun logoutClearsTheSession() {
        val manager = AccountManager(host)
        loginAsGuest(manager)
        val token = getActiveToken()!!

        // The logout finishes asynchronously and also ends the token on the server, so inspecting
        // the old token afterwards fails with invalid_token.
        manager.logoutDirectly()
        waitUntil("the logout") { !AccountManager.isLoggedIn() }

        assertNull(AccountManager.getLastLoginRecord())
        assertEquals("invalid_token", runBlocking { LoginApi.inspectToken(token.accessToken) }.errorInfo!!.message)
    }
}
