/*
 * Robolectric tests of WebViewManager on a built ComponentActivity whose network is marked as
 * reaching the internet before each test. Fullscreen pages are opened through the manager, and
 * their WebViewActivity is then built by hand from the intent the game activity recorded. The
 * tests act on the InternalWebView inside through its shadow: they call the game bridge, run
 * JavaScript and answer its callback, and drive the page client. Overlay views are shown, hidden
 * and closed by id, and unknown ids are expected to fail.
 */
package com.ixtefen.sdk.android.webview

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import androidx.activity.ComponentActivity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.jsInterface.MSDKJsInterface
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.DisplayRect
import com.ixtefen.sdk.android.webview.jsInterface.GameJsInterface
import com.ixtefen.sdk.android.webview.jsInterface.WebViewJsMessage
import com.ixtefen.sdk.android.webview.manager.WebViewManager
import com.ixtefen.sdk.android.webview.model.WebViewFullscreenParams
import com.ixtefen.sdk.android.webview.model.WebViewParams
import com.ixtefen.sdk.android.webview.ui.R
import com.ixtefen.sdk.android.webview.ui.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class WebViewManagerTest {

    /**
     * JUnit makes a new instance of the class for each test method, so each test gets a fresh
     * activity and manager.
     */
    private val game = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val manager = WebViewManager(game)

    @Before
    fun online() {
        // As on a device with a connection: the active network reaches the internet.
        val connectivity = game.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Opens a fullscreen page the way GarenaImpl does and lets the system start its activity. */
    private fun openFullscreen(vararg bridges: String): Pair<Int, ActivityController<WebViewActivity>> {
        // Robolectric does not launch started activities but records their intents on the starting
        // activity, so the page is built from the intent the game recorded, and setup() takes it
        // through create, start and resume.
        val id = manager.openFullscreen(PAGE, WebViewFullscreenParams(jsInterfaceNames = bridges.toList()))
        val page = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(game).nextStartedActivity).setup()
        return id to page
    }

    private fun ActivityController<WebViewActivity>.webView() = get().findViewById<InternalWebView>(R.id.web_view)!!

    /**
     * The returned function reads the result later, so a test can first answer the web view's
     * evaluate callback; it gives null until the manager has reported.
     */
    private fun runJavascript(id: Int, code: String): () -> Result<String>? {
        var result: Result<String>? = null
        manager.runJavascript(id, code, Callback { result = it })
        ShadowLooper.idleMainLooper()
        return { result }
    }

    @Test
    fun fullscreenPageDeliversBridgeMessagesRunsJavascriptAndCloses() {
        val (id, page) = openFullscreen("webMatch")
        val messages = mutableListOf<WebViewJsMessage>()
        manager.addJavascriptInterfaceCallback(id, "webMatch") { messages += it }
        val webView = page.webView()
        assertTrue(id > 0)
        assertEquals(PAGE, shadowOf(webView).lastLoadedUrl)
        assertTrue(manager.isShowing(id))

        (shadowOf(webView).getJavascriptInterface("webMatch") as GameJsInterface).call("MatchBridgeReady", "{}", "onReply")
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(id to "MatchBridgeReady"), messages.map { it.webViewId to it.messageId })

        val result = runJavascript(id, "onGarenaWebMatchEvent({});")
        assertEquals("onGarenaWebMatchEvent({});", shadowOf(webView).lastEvaluatedJavascript)
        // The shadow web view runs no script, so the test plays the page's answer by invoking the
        // stored evaluate callback with "true".
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertEquals("true", (result() as Result.Success).data)

        // After the click the activity is only finishing, so isShowing and the web view's
        // destruction are checked only after pause, stop and destroy.
        page.get().findViewById<View>(R.id.btn_close)!!.performClick()
        assertTrue(page.get().isFinishing)
        page.pause().stop().destroy()
        assertFalse(manager.isShowing(id))
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }

    @Test
    fun overlayWebViewIsShownHiddenAndClosed() {
        // Idling lets any queued view work run before isShowing is first checked.
        val id = manager.open(PAGE, DisplayRect(0f, 0f, 200f, 100f), WebViewParams())
        ShadowLooper.idleMainLooper()
        assertTrue(manager.isShowing(id))
        manager.hide(id)
        assertFalse(manager.isShowing(id))
        manager.show(id)
        assertTrue(manager.isShowing(id))
        manager.close(id)
        assertFalse(manager.isShowing(id))
    }

    @Test
    fun reservedBridgeNamesKeepTheSdkBridges() {
        // msdk is requested as a game bridge name, yet it is expected to stay the SDK's
        // MSDKJsInterface, while webMatch still gets a game bridge.
        val (id, page) = openFullscreen("msdk", "webMatch")
        val webView = page.webView()
        assertTrue(shadowOf(webView).getJavascriptInterface("msdk") is MSDKJsInterface)
        assertTrue(shadowOf(webView).getJavascriptInterface("webMatch") is GameJsInterface)
        assertTrue(id > 0)
    }

    @Test
    fun javascriptWaitsUntilThePageHasLoaded() {
        val (id, page) = openFullscreen("webMatch")
        val webView = page.webView()
        val client = shadowOf(webView).webViewClient
        // Only onPageStarted has run, so the page counts as loading and the script is expected to
        // be held until onPageFinished.
        client.onPageStarted(webView, PAGE, null)

        val result = runJavascript(id, "late();")
        assertNull(shadowOf(webView).lastEvaluatedJavascript)
        client.onPageFinished(webView, PAGE)
        assertEquals("late();", shadowOf(webView).lastEvaluatedJavascript)
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertEquals("null", (result() as Result.Success).data)
    }

    @Test
    fun unknownWebViewIdsAreErrors() {
        // No web view has id 42: running script is expected to fail with JAVASCRIPT_ERROR, and a
        // screenshot with INVALID_PARAMETERS.
        val script = runJavascript(42, "x();")()
        assertEquals(CommonError.JAVASCRIPT_ERROR, (script as Result.Failure).error)

        var screenshot: Result<String>? = null
        // The looper is not idled here, so the screenshot failure must be reported before
        // captureScreenshot returns.
        manager.captureScreenshot(42) { screenshot = it }
        assertEquals(CommonError.INVALID_PARAMETERS, (screenshot as Result.Failure).error)
    }

    private companion object {
        /**
         * The shadow web view only records this address and never fetches it.
         */
        const val PAGE = "https://match.example/lobby"
    }
}
