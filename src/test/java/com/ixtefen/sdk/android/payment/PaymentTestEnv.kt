package com.ixtefen.sdk.android.payment

import android.app.Activity
import android.content.Context
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.login.AccountManager
import com.ixtefen.sdk.android.login.listener.OnLoginListener
import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.stub.server.PublisherServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * A device with Google Play services (the Robolectric device has none): tests that need them use
 * it with @Config(shadows = [PlayServicesAvailable::class], instrumentedPackages = [GMS_AVAILABILITY]).
 */
@Implements(GoogleApiAvailability::class)
class PlayServicesAvailable {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
}

const val GMS_AVAILABILITY = "com.google.android.gms.common.GoogleApiAvailability"

const val GOOGLE_CHANNEL = "201069"
const val TEST_CHANNEL = "999999"
const val ITEM = "fcm.points.100"

/**
 * The server stand-in with the game's item in both channels and region VN open for payment, the
 * SDK pointed at it, a guest logged in on an activity, and the billing stand-in's store reset.
 */
class PaymentTestEnv {
    val server = PublisherServer().start()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val serverLog = ByteArrayOutputStream()
    private val systemOut = System.out

    init {
        BillingClient.store = null
        PaymentManager.setTestChannel(false)
        server.addItem(GOOGLE_CHANNEL, ITEM, "100 FC Points", "VND", 20_000_000_000L)
        server.addItem(TEST_CHANNEL, ITEM, "100 FC Points", "VND", 20_000_000_000L)
        server.allowPaymentRegion("VN")
        MSDK.setConfigs(MSDK.getConfigs().newBuilder().overrideHost(server.baseUrl).overrideOAuthHost(server.baseUrl).build())
        System.setOut(PrintStream(TeeStream(systemOut, serverLog), true))
        val status = await<LoginSessionStatus> { done ->
            AccountManager(activity).login(4, object : OnLoginListener {
                override fun onSessionStatusChanged(status: LoginSessionStatus, error: MSDKError?) {
                    if (status == LoginSessionStatus.TOKEN_AVAILABLE || status == LoginSessionStatus.CLOSED_WITH_ERROR) done(status)
                }
            })
        }
        assertEquals(LoginSessionStatus.TOKEN_AVAILABLE, status)
    }

    /** How many requests to [path] the server stand-in has answered. */
    fun requests(path: String): Int = serverLog.toString().lines().count { it.contains(" $path -> ") }

    fun close() {
        System.setOut(systemOut)
        BillingClient.store = null
        PaymentManager.setTestChannel(false)
        server.stop()
    }

    private class TeeStream(private val a: PrintStream, private val b: ByteArrayOutputStream) : java.io.OutputStream() {
        override fun write(byte: Int) {
            a.write(byte)
            synchronized(b) { b.write(byte) }
        }
    }
}

/**
 * Starts [call] with a completion and runs the main looper (with its clock) until it completes.
 */
fun <T> await(call: (done: (T) -> Unit) -> Unit): T {
    val results = mutableListOf<T>()
    call { results += it }
    runMainLooperUntil { results.isNotEmpty() }
    return results.first()
}

fun runMainLooperUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "not done within 30 s" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}
