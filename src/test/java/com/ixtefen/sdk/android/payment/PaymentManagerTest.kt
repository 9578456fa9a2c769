/*
 * Each test puts a TestPlayStore behind BillingClient and runs one PaymentManager call to its
 * callback with await. It then checks the returned model, the store's launched and owned lists,
 * and the number of Google commit requests in the server log. An unpaid store, a paid store and a
 * paid store that never reports to the app cover the three purchase outcomes.
 */
package com.ixtefen.sdk.android.payment

import com.android.billingclient.api.BillingClient
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.model.LocalizeResult
import com.ixtefen.sdk.android.payment.model.PaymentExtraInfo
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.ScanResult
import com.ixtefen.sdk.android.payment.model.TransactionInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The payment jobs as GarenaImpl calls PaymentManager: catalog, purchase (unpaid and paid) and the
 * inventory scan after login, against the server stand-in and the billing stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesAvailable::class], instrumentedPackages = [GMS_AVAILABILITY])
class PaymentManagerTest : PaymentTestSupport() {
    /**
     * Waits for the inventory scan's result, with both numeric arguments set to 0.
     */
    private fun scan(): Result<ScanResult> = await { done ->
        PaymentManager.scanPurchaseInventory(host, 0L, 0L, Callback { done(it) })
    }

    @Test
    fun catalogCarriesPlayLocalizedMicroPrices() {
        BillingClient.store = TestPlayStore(mapOf(ITEM to 22_000_000_000L))
        val result = catalog()
        val info = (result as Result.Success).data
        assertEquals(LocalizeResult.SUCCEED, info.localizeResult)
        val item = info.channels[0].items.single()
        assertEquals(ITEM, item.itemId)
        // Play's 22 000 000 000 micros replaces the server's 20 000 000 000; "VND" is the store's
        // default currency.
        assertEquals(22_000_000_000L, item.microPrice)
        assertEquals("VND", item.priceCode)
    }

    @Test
    fun unpaidPurchaseFailsAtPlayAndIsNoUserCancel() {
        val store = TestPlayStore(mapOf(ITEM to 22_000_000_000L))
        BillingClient.store = store
        val (result, _) = purchase()
        // An unpaid store fails the billing flow, and the SDK reports
        // CONNECT_BILLING_SERVICE_FAILED, not USER_CANCELLED.
        assertEquals(PaymentError.CONNECT_BILLING_SERVICE_FAILED.code, result.errorInfo!!.code)
        assertNotEquals(CommonError.USER_CANCELLED, result.errorInfo)
        // The billing flow was launched once for the item, yet nothing was committed.
        assertEquals(listOf(ITEM), store.launched)
        assertEquals(0, requests("/api/msdk/v2/pay/google/commit"))
    }

    @Test
    fun paidPurchaseIsCommittedAndConsumed() {
        val store = TestPlayStore(mapOf(ITEM to 22_000_000_000L), paid = true)
        BillingClient.store = store
        val (result, extra) = purchase()
        val transaction = (result as Result.Success).data
        assertTrue(transaction.transactionId.startsWith("txn"))
        assertEquals(1, transaction.quantity)
        assertEquals(true, extra.paymentEligibility?.eligible)
        assertEquals(1, requests("/api/msdk/v2/pay/google/commit"))
        // A purchase leaves owned only through consume, so the empty list shows the SDK consumed
        // it after the commit.
        assertTrue(store.owned.isEmpty())
    }

    @Test
    fun inventoryScanRecommitsAnOwnedPurchaseOnce() {
        // Play took the payment but the app never heard of it.
        val store = TestPlayStore(mapOf(ITEM to 22_000_000_000L), paid = true, deliver = false)
        BillingClient.store = store
        val params = PurchaseRequestParams.Builder(ITEM).setRegion("VN").setServerId(1).build()
        PaymentManager.purchase(host, params, object : PaymentManager.PurchaseCallback {
            override fun onResult(result: Result<TransactionInfo>, extra: PaymentExtraInfo) = Unit
        })
        // The callback ignores the result; with deliver false, Play never reports the purchase, so
        // the looper runs until the store owns it.
        runMainLooperUntil { store.owned.isNotEmpty() }

        val first = (scan() as Result.Success).data
        // The first scan finds the owned purchase, commits it and consumes it.
        assertEquals(listOf(ITEM), first.consumed.map { it.itemId })
        assertTrue(first.failures.isEmpty())
        assertTrue(store.owned.isEmpty())

        val second = (scan() as Result.Success).data
        assertTrue(second.consumed.isEmpty() && second.failures.isEmpty())
        // The second scan finds nothing, and across the test only one commit was sent.
        assertEquals(1, requests("/api/msdk/v2/pay/google/commit"))
    }
}
