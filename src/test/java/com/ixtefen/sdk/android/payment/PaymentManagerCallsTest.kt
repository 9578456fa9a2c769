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
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * PaymentManager's other public calls, each to its endpoint on the server stand-in (or to Play's
 * billing config) and back as its model; and PaymentParamsFactory with its registered builder.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesAvailable::class], instrumentedPackages = [GMS_AVAILABILITY])
class PaymentManagerCallsTest : PaymentTestSupport() {

    @Test
    fun eventPricingIsLocalizedLikeTheCatalog() {
        BillingClient.store = TestPlayStore(mapOf(ITEM to 22_000_000_000L))
        val params = PaymentInfoRequestParams.Builder().apply { localizeProductPrice = true; region = "VN" }.build()
        val info = await<Result<PricingEventInfo>> { done -> PaymentManager.getEventsPricing(host, params, Callback { done(it) }) }
        val data = (info as Result.Success).data
        assertEquals(LocalizeResult.SUCCEED, data.localizeResult)
        assertEquals(22_000_000_000L, data.denomination.single().microPrice)
    }

    @Test
    fun lookupsReachTheirEndpoints() {
        val locale = Locale("vi", "VN")
        val events = await { done -> PaymentManager.loadEventConfigs(host, "VN", false, Callback { done(it) }) }
        val rebates = await { done -> PaymentManager.getRebateOptions(host, 1, 0, locale, listOf("7"), Callback { done(it) }) }
        val appItems = await { done -> PaymentManager.getAppItems(host, 1, 0, locale, listOf("9"), Callback { done(it) }) }
        assertTrue(events.isSuccess && rebates.isSuccess && appItems.isSuccess)
        assertEquals(1, requests("/api/msdk/v2/info/event/config"))
        assertEquals(1, requests("/api/msdk/v2/info/rebates"))
        assertEquals(1, requests("/api/msdk/v2/info/app-items"))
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
        assertTrue((inits.single() as Result.Success).data.eventTransactionId.startsWith("evt"))
        assertTrue(result.isFailed)
        runMainLooperUntil { requests("/api/msdk/v2/pay/event/cancel") == 1 }
    }

    @Test
    fun redeemIsRefusedAndThenThrottled() {
        val first = await<Result<RedeemInfo>> { done -> PaymentManager.redeem(host, 5, 1, 0, Callback { done(it) }) }
        assertEquals(PaymentError.REDEEM_NOT_AVAILABLE, first.errorInfo)
        val second = await<Result<RedeemInfo>> { done -> PaymentManager.redeemAll(host, 1, 0, Callback { done(it) }) }
        assertEquals(PaymentError.REDEEM_LIMIT_REACHED, second.errorInfo)
        assertEquals(1, requests("/api/msdk/v2/rebates/redeem"))
    }

    @Test
    fun countryCodeComesFromPlayAndThePaymentPageNeedsItsModule() {
        val country = await<Result<String>> { done -> PaymentManager.getPaymentCountryCode(host, Callback { done(it) }) }
        assertEquals(Locale.getDefault().country, (country as Result.Success).data)
        val page = await<Result<TransactionInfo>> { done ->
            PaymentManager.showPurchasePage(host, "FC Points", PaymentInfoRequestParams.Builder().build(), object : PaymentManager.PurchaseCallback {
                override fun onResult(result: Result<TransactionInfo>, extra: PaymentExtraInfo) = done(result)
            })
        }
        assertEquals(CommonError.UNSUPPORTED_OPERATION.code, page.errorInfo!!.code)
    }

    @Test
    fun paramsFactoryUsesTheGoogleBuilderForItsChannel() {
        val bundle = Bundle().apply { putString("itemId", ITEM); putLong("serverId", 1); putString("gameData", "slot=3") }
        val google = PaymentParamsFactory.create(GOOGLE_CHANNEL, bundle) as PurchaseRequestParams
        assertEquals("slot=3", google.gameData)
        assertEquals(1L, google.serverId)
        assertTrue(PaymentParamsFactory.create(TEST_CHANNEL, bundle) !is PurchaseRequestParams)
    }
}
