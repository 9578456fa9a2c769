/*
 * Restores a guest login after editing its stored token, to see what the session does with each
 * token state. It also checks error mapping directly, plus a bind and a sign-in that fail.
 * restoreAfterGuestLogin logs in, drops the active session, rewrites the token in LoginSharedPref
 * through the edit lambda and logs in as guest again, so the stored token is inspected or
 * refreshed. Token lifetimes are set on the server before that first login, so the issued token
 * already has the wanted expiry.
 */
package com.ixtefen.sdk.android.login

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.api.LoginApi
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.TokenErrorReason
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import com.ixtefen.sdk.android.login.model.LoginToken
import com.ixtefen.sdk.android.login.model.getError
import com.ixtefen.sdk.android.login.model.toAuthToken
import com.ixtefen.sdk.android.login.storage.LoginSharedPref
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.DataResponse
import java.util.concurrent.TimeUnit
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
 * The rules the login jobs rest on: when a stored token is inspected or refreshed and what each
 * outcome does to the session, how server error codes map to login errors, and a cancelled
 * third-party sign-in.
 */
@RunWith(RobolectricTestRunner::class)
class LoginRulesTest : LoginTestSupport() {

    /**
     * Seconds since the epoch, the unit of the token's expiryTimeInSeconds.
     */
    private fun now() = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())

    /** Logs in as a guest and starts the app again with the stored token, changed by [edit]. */
    private fun restoreAfterGuestLogin(edit: (com.ixtefen.sdk.android.login.model.AuthToken) -> Unit = {}): Statuses {
        loginAsGuest(AccountManager(host))
        AccountManagerInternal.activeSession = null
        val pref = LoginSharedPref.build()
        // The token is read, changed in place by edit and saved back, so every edit must act on
        // the instance passed in.
        pref.saveToken(pref.getToken()!!.also(edit))
        val statuses = Statuses()
        // The second guest login starts from the stored token instead of a fresh sign-in, which is
        // what the rules below probe.
        AccountManager(host).login(LoginParams(4), statuses)
        waitForEnd(statuses)
        return statuses
    }

    @Test
    fun tokenCloseToExpiryIsRefreshedBeforeUse() {
        server.setAccessTokenLifetime(3600) // less than the two days before expiry that refresh
        var old: String? = null
        val statuses = restoreAfterGuestLogin { old = it.accessToken }

        // Only TOKEN_AVAILABLE is seen, with no OPENING. The refreshed token replaces the old one,
        // which the server then rejects.
        assertEquals(listOf(LoginSessionStatus.TOKEN_AVAILABLE), statuses.seen)
        assertNotEquals(old, AccountManager.getLastLoginRecord()!!.accessToken)
        assertEquals("invalid_token", runBlocking { LoginApi.inspectToken(old!!) }.errorInfo!!.message)
    }

    @Test
    fun tokenTheServerCallsExpiredIsRefreshed() {
        server.setAccessTokenLifetime(0) // the server sees it expired, the device does not
        var old: String? = null
        val statuses = restoreAfterGuestLogin {
            old = it.accessToken
            // Moving the local expiry 30 days out gives the device no reason to refresh, so only
            // the server's answer can trigger it.
            it.expiryTimeInSeconds = now() + TimeUnit.DAYS.toSeconds(30)
        }

        assertEquals(LoginSessionStatus.TOKEN_AVAILABLE, statuses.last)
        assertTrue(AccountManager.isLoggedIn())
        assertNotEquals(old, getActiveToken()!!.accessToken)
    }

    @Test
    fun failedRefreshAfterARetryCodeLogsOut() {
        server.setAccessTokenLifetime(0)
        val statuses = restoreAfterGuestLogin {
            it.expiryTimeInSeconds = now() + TimeUnit.DAYS.toSeconds(30)
            // With an unknown refresh token, the refresh that follows the server's expired answer
            // fails with invalid_grant. The session then closes and the login record is erased.
            it.refreshToken = "unknown"
        }

        assertEquals(LoginSessionStatus.CLOSED_WITH_ERROR, statuses.last)
        assertEquals(LoginError.ACCESS_TOKEN_INVALID_GRANT, statuses.error)
        assertFalse(AccountManager.isLoggedIn())
        assertNull(AccountManager.getLastLoginRecord())
    }

    @Test
    fun tokenUnknownToTheServerClosesTheSession() {
        val statuses = restoreAfterGuestLogin {
            runBlocking { LoginApi.logout(it.accessToken, "") } // ended elsewhere
        }

        assertEquals(LoginSessionStatus.CLOSED_WITH_ERROR, statuses.last)
        // The token was ended on the server while the stored copy is unchanged, so the inspect on
        // restore finds it unknown and the session closes with INVALID_TOKEN.
        assertEquals(LoginError.INVALID_TOKEN, statuses.error)
        assertFalse(AccountManager.isLoggedIn())
    }

    @Test
    fun serverErrorCodesMapToLoginErrors() {
        assertEquals(LoginError.ACCESS_TOKEN_INVALID_GRANT, TokenErrorReason.toError("invalid_grant"))
        assertEquals(LoginError.INVALID_TOKEN, TokenErrorReason.toError("error_token"))
        assertEquals(LoginError.INVALID_LOGIN_STATUS, TokenErrorReason.toError("error_token_session"))
        // error_server maps to no login error, which leaves the caller's own error in use.
        assertNull(TokenErrorReason.toError("error_server"))

        // A token reply's error code wins over its token; an unknown code gives the caller's error.
        val refused = AuthTokenResponse().apply { accessToken = "t"; error = "invalid_grant" }
        assertEquals(LoginError.ACCESS_TOKEN_INVALID_GRANT, refused.toAuthToken(4, LoginError.LOGIN_FAILED).errorInfo)
        refused.error = "error_server"
        assertEquals(LoginError.LOGIN_FAILED, refused.toAuthToken(4, LoginError.LOGIN_FAILED).errorInfo)

        val envelope = DataResponse<String>().apply { error = "unauthenticated" }
        assertEquals(LoginError.INVALID_LOGIN_STATUS, envelope.getError())
        envelope.error = "error_param"
        // The envelope's error maps both a login code such as unauthenticated and a common code
        // such as error_param.
        assertEquals(CommonError.INVALID_PARAMETERS, envelope.getError())
    }

    @Test
    fun invalidGrantDuringABindKeepsTheMainSession() {
        val manager = AccountManager(host)
        loginAsGuest(manager)

        var bindToken: Result<LoginToken>? = null
        manager.getGuestBindingTokenV2(1) { bindToken = it }
        val proxy = startedActivity()
        val web = startedActivity()
        val webView = web.findViewById<android.webkit.WebView>(com.ixtefen.sdk.android.login.web.R.id.webview)
        // The redirect carries a code the server does not accept, so the exchange for the binding
        // token fails with invalid_grant.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "${LoginConstants.REDIRECT_URL}?code=unknown")
        returnResult(web, proxy)
        waitUntil("the binding token") { bindToken != null }

        assertEquals(LoginError.ACCESS_TOKEN_INVALID_GRANT, bindToken!!.errorInfo)
        // This error stays within the bind: the guest session and its platform 4 record remain.
        assertTrue(AccountManager.isLoggedIn())
        assertEquals(4, AccountManager.getLastLoginRecord()!!.loginPlatform)
    }

    @Test
    fun cancelledThirdPartySignIn() {
        // Makes the Google sign-in screen end as cancelled.
        SignInHubActivity.outcome = "cancel"
        val statuses = Statuses()
        AccountManager(host).login(LoginParams(8), statuses)
        val proxy = startedActivity()
        returnResult(startedActivity(), proxy)
        waitForEnd(statuses)

        assertEquals(LoginSessionStatus.CLOSED_WITH_ERROR, statuses.last)
        // The cancel surfaces as USER_CANCELLED, and the session closes with no login.
        assertEquals(CommonError.USER_CANCELLED, statuses.error)
        assertFalse(AccountManager.isLoggedIn())
    }
}
