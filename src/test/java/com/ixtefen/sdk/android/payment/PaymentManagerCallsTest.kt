/*
 * Each test starts logged in as a guest, with the item stocked and region VN open, through
 * PaymentTestSupport. Before each test, two running events are added for VN. A test calls one
 * PaymentManager method and blocks in await, which runs the main looper until the callback fires.
 * The result is then compared with what the test put into the server or the TestPlayStore. Request
 * counts come from the server's lines in System.out, read by requests. The redeem test moves
 * Robolectric's clock forward so that its calls get past the throttle.
 */
package com.ixtefen.sdk.android.payment

import android.os.Bundle
import com.android.billingclient.api.BillingClient
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.model.EventInitResult
import com.ixtefen.sdk.android.payment.model.LocalizeResult
import com.ixtefen.sdk.android.payment.model.PaymentExtraInfo
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.PaymentParamsFactory
import com.ixtefen.sdk.android.payment.model.PricingEventInfo
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.RedeemInfo
import com.ixtefen.sdk.android.payment.model.TransactionInfo
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/**
 * PaymentManager's other public calls, each to its endpoint on the server stand-in (or to Play's
 * billing config) and back as its model; and PaymentParamsFactory with its registered builder.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesAvailable::class], instrumentedPackages = [GMS_AVAILABILITY])
class PaymentManagerCallsTest : PaymentTestSupport() {

    @Before
    fun addEvents() {
        // Computed in seconds; both events began a minute ago and end in one and two hours, so
        // both are running when the tests call.
        val now = System.currentTimeMillis() / 1000
        server.addEvent("VN", "evt-spring", ITEM, now - 60, now + 3600)
        server.addEvent("VN", "evt-summer", ITEM, now - 60, now + 7200)
    }

    @Test
    fun eventPricingIsLocalizedLikeTheCatalog() {
        // Play's price is 22 000 000 000 micros while the server lists 20 000 000 000, so the
        // expected 22 000 000 000 shows the localized price is used.
        BillingClient.store = TestPlayStore(mapOf(ITEM to 22_000_000_000L))
        val params = PaymentInfoRequestParams.Builder().apply { localizeProductPrice = true; region = "VN" }.build()
        val info = await<Result<PricingEventInfo>> { done -> PaymentManager.getEventsPricing(host, params, Callback { done(it) }) }
        val data = (info as Result.Success).data
        assertEquals(LocalizeResult.SUCCEED, data.localizeResult)
        assertEquals(22_000_000_000L, data.denomination.single().microPrice)
        // The events come back in the order they were added.
        assertEquals(listOf("evt-spring", "evt-summer"), data.pricingEvents.map { it.eventId })
    }

    @Test
    fun lookupsAnswerWhatTheServerHolds() {
        server.addRebateCard(1, 0, 7, "Rebate 7")
        server.addRebateCard(1, 0, 8, "Rebate 8")
        server.addAppItem(9, "Ball", "")
        server.addAppItem(10, "Boots", "")
        server.addAppItem(11, "Kit", "")
        val locale = Locale("vi", "VN")
        val events = await { done -> PaymentManager.loadEventConfigs(host, "VN", false, Callback { done(it) }) }
        // An empty id list returns both rebate cards for server 1.
        val rebates = await { done -> PaymentManager.getRebateOptions(host, 1, 0, locale, listOf(), Callback { done(it) }) }
        // Only ids "9" and "11" are asked for, so item 10 is left out; the ids go in as strings
        // and come back as Long.
        val appItems = await { done -> PaymentManager.getAppItems(host, 1, 0, locale, listOf("9", "11"), Callback { done(it) }) }
        assertEquals(listOf("evt-spring", "evt-summer"), (events as Result.Success).data.map { it.eventId })
        assertEquals(listOf(7L to "Rebate 7", 8L to "Rebate 8"), (rebates as Result.Success).data.map { it.id to it.info.name })
        assertEquals(listOf(9L to "Ball", 11L to "Kit"), (appItems as Result.Success).data.map { it.id to it.name })
    }

    @Test
    fun eventPurchaseStartsTheEventAndCancelsItWhenPlayRefuses() {
        val inits = mutableListOf<Result<EventInitResult>>()
        val params = PurchaseRequestParams.Builder(ITEM, "evt-spring").setRegion("VN").setServerId(1).build()
        val result = await<Result<TransactionInfo>> { done ->
            PaymentManager.payEventInit(host, params, object : PaymentManager.EventCallback {
                override fun onInitResult(result: Result<EventInitResult>) { inits += result }
                override fun onResult(result: Result<TransactionInfo>, extra: PaymentExtraInfo) = done(result)
            })
        }
        // onInitResult fires once, with an event transaction id that starts with "evt", before the
        // final result.
        assertTrue((inits.single() as Result.Success).data.eventTransactionId.startsWith("evt"))
        assertTrue(result.isFailed)
        // The cancel request may arrive after the failed result, so the looper runs until the log
        // shows exactly one cancel.
        runMainLooperUntil { requests("/api/msdk/v2/pay/event/cancel") == 1 }
    }

    @Test
    fun redeemSpendsEachCardOnceAndIsThrottled() {
        // Cards 5, 6 and 7, each for server 1 and the same second argument 0.
        for (card in 5L..7L) server.addRebateCard(1, 0, card, "Rebate $card")
        fun redeem(card: Long) = await<Result<RedeemInfo>> { done -> PaymentManager.redeem(host, card, 1, 0, Callback { done(it) }) }
        fun redeemAll() = await<Result<RedeemInfo>> { done -> PaymentManager.redeemAll(host, 1, 0, Callback { done(it) }) }
        // Moves Robolectric's system clock one minute forward, so the next call is not refused as
        // too soon.
        fun later() = ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        assertTrue((redeem(5) as Result.Success).data.isSuccess)
        // Called right after redeem(5) without moving the clock, so it is refused with
        // REDEEM_LIMIT_REACHED.
        assertEquals(PaymentError.REDEEM_LIMIT_REACHED, redeemAll().errorInfo)
        later()
        // Card 5 was spent by the first call.
        assertEquals(PaymentError.ALREADY_REDEEMED, redeem(5).errorInfo)
        later()
        // Spends the remaining cards 6 and 7.
        assertTrue((redeemAll() as Result.Success).data.isSuccess)
        later()
        // Nothing is left to redeem.
        assertEquals(PaymentError.REDEEM_NOT_AVAILABLE, redeemAll().errorInfo)
        // Five calls but four requests: the throttled redeemAll never reached the server.
        assertEquals(4, requests("/api/msdk/v2/rebates/redeem"))
    }

    @Test
    fun countryCodeComesFromPlayAndThePaymentPageNeedsItsModule() {
        val country = await<Result<String>> { done -> PaymentManager.getPaymentCountryCode(host, Callback { done(it) }) }
        // With no TestPlayStore set, the country Play reports equals the default locale's country.
        assertEquals(Locale.getDefault().country, (country as Result.Success).data)
        val page = await<Result<TransactionInfo>> { done ->
            PaymentManager.showPurchasePage(host, "FC Points", PaymentInfoRequestParams.Builder().build(), object : PaymentManager.PurchaseCallback {
                override fun onResult(result: Result<TransactionInfo>, extra: PaymentExtraInfo) = done(result)
            })
        }
        // The purchase page call fails with the code of UNSUPPORTED_OPERATION.
        assertEquals(CommonError.UNSUPPORTED_OPERATION.code, page.errorInfo!!.code)
    }

    @Test
    fun paramsFactoryUsesTheGoogleBuilderForItsChannel() {
        val bundle = Bundle().apply { putString("itemId", ITEM); putLong("serverId", 1); putString("gameData", "slot=3") }
        // For GOOGLE_CHANNEL the builder reads serverId and gameData from the bundle's keys.
        // TEST_CHANNEL gives some other params type.
        val google = PaymentParamsFactory.create(GOOGLE_CHANNEL, bundle) as PurchaseRequestParams
        assertEquals("slot=3", google.gameData)
        assertEquals(1L, google.serverId)
        assertTrue(PaymentParamsFactory.create(TEST_CHANNEL, bundle) !is PurchaseRequestParams)
    }
}
