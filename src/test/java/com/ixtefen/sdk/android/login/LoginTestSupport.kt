/*
 * Sets up each login test: it starts a PublisherServer and points the SDK's API and OAuth hosts at
 * it. It also clears the active session, writes the app's meta-data and an internet-capable
 * network into Robolectric's shadows, and builds a resumed host activity. Tests drive a login with
 * helpers: startedActivity builds whatever activity the SDK launched, returnResult passes a
 * finished activity's result back, and waitUntil pumps the main looper until a condition holds.
 * Statuses records the listener's statuses, and waitForEnd waits for one past OPENING. Teardown
 * waits for the device id work, stops the server and resets the sign-in outcomes, the Facebook
 * token and the Google sign-in.
 */
package com.ixtefen.sdk.android.login

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity
import com.facebook.AccessToken
import com.facebook.FacebookActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.gms.games.GamesSignInClient
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.MSDKConfigs
import com.ixtefen.sdk.android.deviceId.DeviceIdManager
import com.ixtefen.sdk.android.login.listener.OnLoginListener
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.stub.server.PublisherServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Starts the server stand-in and points the SDK's hosts at it; drives the screens the login
 * starts, as the system would, and waits for the SDK's background work.
 */
abstract class LoginTestSupport {
    /**
     * Replaced by a newly started server before each test; lateinit, so reading it before
     * startServer runs throws.
     */
    lateinit var server: PublisherServer
    /**
     * The activity passed to the SDK as context and as the receiver of returned results.
     */
    lateinit var host: Activity

    @Before
    fun startServer() {
        server = PublisherServer().start()
        // Both hosts point to the same baseUrl, so the SDK's calls to either host reach this
        // test's server.
        MSDK.setConfigs(
            MSDKConfigs.Builder()
                .setEnvironment(MSDK.Environment.TEST)
                .overrideHost(server.baseUrl)
                .overrideOAuthHost(server.baseUrl)
                .build()
        )
        // Clears a session left by an earlier test, so each test starts without one.
        AccountManagerInternal.activeSession = null
        // The app's SDK settings, as its manifest gives them.
        val app = RuntimeEnvironment.getApplication()
        // Replaces the meta-data of the package info that Robolectric's package manager returns;
        // the !! throws in setup if that package info has no applicationInfo.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply {
                putInt("com.ixtefen.sdk.applicationId", 100001)
                putString("com.ixtefen.sdk.applicationKey", "app-key")
                putString("com.ixtefen.sdk.google_client_id", "google-server-client")
                putString("com.ixtefen.sdk.gms.games.OAUTH_CLIENT_ID", "pgs-server-client")
            }
        // The device is online.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Attached to the network reported as active, so a capability check on that network sees
        // NET_CAPABILITY_INTERNET.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // setup() takes the activity through creation to resumed, so it can start activities and
        // receive results.
        host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    }

    @After
    fun stopServer() {
        // The SDK fetches the device id in the background; it must not stay half done.
        waitUntil("the device id") { !DeviceIdManager.deviceIdMutex.isLocked }
        server.stop()
        // Sets the outcome switches back to "success", so a test that sets a failing outcome does
        // not change the next test.
        SignInHubActivity.outcome = "success"
        FacebookActivity.outcome = "success"
        GamesSignInClient.outcome = "success"
        // Drops the Facebook token and signs out of Google, so the next test starts with no
        // provider signed in.
        AccessToken.setCurrentAccessToken(null)
        GoogleSignIn.getClient(host, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut()
    }

    /**
     * Checks the condition first, so one that already holds returns at once; otherwise it runs the
     * main looper's due tasks, sleeps 10 ms and checks again. After 10 000 ms it throws
     * IllegalStateException naming what.
     */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // idle() runs the tasks posted to the main looper, so callbacks that background work
            // posts run here on the test thread.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Builds the activity the app started last. */
    fun startedActivity(): Activity {
        // Set inside the lambda, because the same call that finds the intent also removes it from
        // Robolectric's list.
        var intent: Intent? = null
        waitUntil("an activity to start") {
            intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            intent != null
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent!!.component!!.className) as Class<Activity>
        // Built with the started intent, so the activity sees the extras the SDK put in it.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Hands a finished activity's result to the activity that started it for a result. */
    fun returnResult(from: Activity, to: Activity) {
        // The result code and intent are read only once from is finishing, so the values are the
        // ones it set before finish().
        waitUntil("${from::class.simpleName} to finish") { from.isFinishing }
        // The result is matched to the request through from.intent, so to must have started from
        // for a result with that intent.
        shadowOf(to).receiveResult(from.intent, shadowOf(from).resultCode, shadowOf(from).resultIntent)
    }

    /**
     * Keeps every status in arrival order and the latest non-null error; a later status without an
     * error leaves the stored error in place.
     */
    class Statuses : OnLoginListener {
        val seen = mutableListOf<LoginSessionStatus>()
        var error: MSDKError? = null
        val last get() = seen.lastOrNull()

        override fun onSessionStatusChanged(status: LoginSessionStatus, error: MSDKError?) {
            seen += status
            if (error != null) this.error = error
        }
    }

    /**
     * Ends when the last status is not null and not OPENING; if the listener is never called, this
     * times out after 10 s.
     */
    fun waitForEnd(statuses: Statuses) =
        waitUntil("the login to end") { statuses.last.let { it != null && it != LoginSessionStatus.OPENING } }

    /** The game's first login: as a guest, which runs in the proxy screen. */
    fun loginAsGuest(manager: AccountManager): Statuses {
        val statuses = Statuses()
        manager.login(LoginParams(4), statuses)
        // Builds the activity the login launched, so its code runs.
        startedActivity()
        waitForEnd(statuses)
        // A test that uses this helper fails during setup unless the login left the SDK logged in.
        assertTrue(AccountManager.isLoggedIn())
        return statuses
    }
}
