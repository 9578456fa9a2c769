package com.ixtefen.sdk.android.payment

import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.AccountManager
import com.ixtefen.sdk.android.login.LoginTestSupport
import com.ixtefen.sdk.android.payment.model.PaymentChannelInfo
import com.ixtefen.sdk.android.payment.model.PaymentExtraInfo
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.TransactionInfo
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration
import java.util.Locale
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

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
 * The login tests' setting (server stand-in, SDK hosts, app meta-data, online device) with the
 * game's item in both channels and region VN open for payment, a guest logged in, and the billing
 * stand-in's store reset.
 */
abstract class PaymentTestSupport : LoginTestSupport() {
    private val serverLog = ByteArrayOutputStream()
    private val systemOut = System.out

    @Before
    fun loginAndStock() {
        BillingClient.store = null
        PaymentManager.setTestChannel(false)
        server.addItem(GOOGLE_CHANNEL, ITEM, "100 FC Points", "VND", 20_000_000_000L)
        server.addItem(TEST_CHANNEL, ITEM, "100 FC Points", "VND", 20_000_000_000L)
        server.allowPaymentRegion("VN")
        // As a device would: the app's signing certificate, which the payment caches' keys derive from.
        shadowOf(host.packageManager).getInternalMutablePackageInfo(host.packageName).signingInfo =
            Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(Signature("3082010a0282010100"))) }
        System.setOut(PrintStream(TeeStream(systemOut, serverLog), true))
        loginAsGuest(AccountManager(host))
    }

    @After
    fun resetPayment() {
        System.setOut(systemOut)
        BillingClient.store = null
        PaymentManager.setTestChannel(false)
    }

    /** A purchase as GarenaImpl starts one: the item, the game's region, a server id. */
    fun purchase(region: String = "VN"): Pair<Result<TransactionInfo>, PaymentExtraInfo> = await { done ->
        val params = PurchaseRequestParams.Builder(ITEM).setRegion(region).setServerId(1).build()
        PaymentManager.purchase(host, params, object : PaymentManager.PurchaseCallback {
            override fun onResult(result: Result<TransactionInfo>, extra: PaymentExtraInfo) = done(result to extra)
        })
    }

    /** The catalog as GarenaImpl asks for it: localized prices, the game's locale and region. */
    fun catalog(): Result<PaymentChannelInfo> = await { done ->
        val builder = PaymentInfoRequestParams.Builder()
        builder.localizeProductPrice = true
        builder.locale = Locale("vi", "VN")
        builder.region = "VN"
        PaymentManager.getChannelList(host, builder.build(), Callback { done(it) })
    }

    /** How many requests to [path] the server stand-in has answered. */
    fun requests(path: String): Int = synchronized(serverLog) { serverLog.toString() }.lines().count { it.contains(" $path -> ") }

    private class TeeStream(private val out: PrintStream, private val copy: ByteArrayOutputStream) : java.io.OutputStream() {
        override fun write(byte: Int) {
            out.write(byte)
            synchronized(copy) { copy.write(byte) }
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
