/*
 * Robolectric tests of the registration form, the anti-addiction info and the choice of
 * identification API by region, run on LoginTestSupport's host and server after a guest login. The
 * form test opens the form and waits for its dialog, then finds the web view inside it and checks
 * the loaded URL. It then calls the page's JavaScript bridge directly, as the page would, and
 * expects the callback events in the order shown, result and closed. The other tests read the play
 * hours given to the server and map region codes to API classes.
 */
package com.ixtefen.sdk.android.registration

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.AccountManager
import com.ixtefen.sdk.android.login.LoginTestSupport
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.await
import com.ixtefen.sdk.android.registration.form.RegistrationFormCallback
import com.ixtefen.sdk.android.registration.form.RegistrationFormManager
import com.ixtefen.sdk.android.registration.form.jsInterface.RegistrationFormJsInterface
import com.ixtefen.sdk.android.user.identification.AntiAddictionCallback
import com.ixtefen.sdk.android.user.identification.UserIdentificationManager
import com.ixtefen.sdk.android.user.identification.api.LegacyUserIdentificationApi
import com.ixtefen.sdk.android.user.identification.api.UserIdentificationApi
import com.ixtefen.sdk.android.user.identification.api.UserIdentificationApiV2
import com.ixtefen.sdk.android.user.identification.api.UserIdentificationApiV3
import com.ixtefen.sdk.android.user.identification.model.AntiAddictionInfo
import com.ixtefen.sdk.android.user.identification.model.RegistrationFormResult
import com.ixtefen.sdk.android.user.identification.model.UserIdentificationParams
import com.ixtefen.sdk.android.webview.InternalWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RegistrationFormTest : LoginTestSupport() {

    /**
     * Depth-first search of the view tree: the view itself if it is an InternalWebView, otherwise
     * the first match among a group's children in index order, or null when none matches.
     */
    private fun View.findWebView(): InternalWebView? =
        this as? InternalWebView ?: (this as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findWebView() }
        }

    /**
     * Set by the form callback so the result can be read after the dialog has closed.
     */
    private var formResult: Result<RegistrationFormResult>? = null

    @Test
    fun formOpensAfterLoginAndReportsThePagesExit() {
        loginAsGuest(AccountManager(host))
        server.requireRegistrationForm("vn", true)
        val events = mutableListOf<String>()
        RegistrationFormManager(host).openForm(UserIdentificationParams("vn", "", false), object : RegistrationFormCallback {
            override fun onResult(result: Result<RegistrationFormResult>) { events += "result"; formResult = result }
            override fun onDialogShown() { events += "shown" }
            override fun onDialogClosed() { events += "closed" }
        })
        waitUntil("the form dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val webView = ShadowDialog.getLatestDialog().window!!.decorView.findWebView()!!
        val page = Uri.parse(shadowOf(webView).lastLoadedUrl)
        // Dropping the query leaves only the base address, so this check holds whatever parameters
        // the URL carries; the access token is then read from the query on its own.
        assertEquals("${server.baseUrl}/registration/form", page.buildUpon().clearQuery().build().toString())
        assertEquals(AccountManager.getLastLoginRecord()!!.accessToken, page.getQueryParameter("access_token"))

        // The page asks for its requirement, then the player confirms and the page exits.
        val bridge = shadowOf(webView).getJavascriptInterface("msdkRegistrationForm") as RegistrationFormJsInterface
        // The two strings are an id and a JavaScript function name; the reply is expected as a
        // call to that function with the id first, then a JSON object holding game_requirement.
        bridge.getRequirement("requirement", "onRequirement")
        waitUntil("the requirement reply") { shadowOf(webView).lastEvaluatedJavascript?.startsWith("onRequirement(\"requirement\", {\"game_requirement\"") == true }
        // The first two flags come back as hasUserSkipped and hasUserIdentified in the result
        // checked below.
        bridge.onExit(false, true, "")
        waitUntil("the form to close") { "closed" in events }

        val data = (formResult as Result.Success).data
        assertEquals(false to true, data.hasUserSkipped to data.hasUserIdentified)
        // The result is expected after the dialog was shown and before it reports closing.
        assertEquals(listOf("shown", "result", "closed"), events)
    }

    @Test
    fun antiAddictionInfoCarriesTheRegionsPlayHours() {
        loginAsGuest(AccountManager(host))
        server.setPlayHours("vn", 0, 24)
        // Wraps the callback call in await so the test reads the result as a return value.
        fun info(region: String) = await<Result<AntiAddictionInfo>> { done ->
            UserIdentificationManager(host).getAntiAddictionInfo(region, object : AntiAddictionCallback() {
                override fun onResult(result: Result<AntiAddictionInfo>) = done(result)
            })
        }
        val vn = (info("vn") as Result.Success).data
        // serverTime is compared with the device clock in seconds, so it must be in seconds and
        // not ahead of now.
        assertTrue(vn.isPlayable && vn.serverTime <= System.currentTimeMillis() / 1000)
        // The close time is expected at the next whole day in epoch seconds; for serverTime
        // 100000: 100000 - 13600 + 86400 = 172800.
        assertEquals(vn.serverTime - vn.serverTime % 86400 + 86400, vn.nextCloseTime)
        // No play hours are set for br: its user info carries no play window.
        assertEquals(CommonError.UNSUPPORTED_OPERATION, info("br").errorInfo)
    }

    @Test
    fun verificationApiFollowsTheRegion() {
        assertTrue(UserIdentificationApi.getImpl("vn") is LegacyUserIdentificationApi)
        assertTrue(UserIdentificationApi.getImpl("KR") is LegacyUserIdentificationApi)
        assertTrue(UserIdentificationApi.getImpl("br") is UserIdentificationApiV2)
        assertTrue(UserIdentificationApi.getImpl("cn") is UserIdentificationApiV2)
        assertTrue(UserIdentificationApi.getImpl("tr") is UserIdentificationApiV3)
    }
}
