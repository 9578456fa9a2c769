/*
 * Each test shares one paid TestPlayStore with its test instance. Each starts from
 * PaymentTestSupport's logged-in guest and stocked server. The purchase tests read the store's
 * launched and owned lists and the commit counts in the server log. The transaction-order test
 * works on a TransactionsManager alone. The cancelled-flow test builds a PaymentFlow directly from
 * the active token and a GoogleBillingAPI whose callbacks do nothing.
 */
package com.ixtefen.sdk.android.payment

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.activeToken
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The rules the purchase path rests on: the server's eligibility refusal, no second commit of a
 * purchase Play still holds pending, the test channel switch, the transactions' order and a
 * cancelled purchase flow.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesAvailable::class], instrumentedPackages = [GMS_AVAILABILITY])
class PaymentRulesTest : PaymentTestSupport() {
    /**
     * JUnit makes a new test instance for each test, so changes such as pending = true do not
     * carry over.
     */
    private val store = TestPlayStore(mapOf(ITEM to 22_000_000_000L), paid = true)

    /**
     * single() fails the test unless the catalog has exactly one channel.
     */
    private fun catalogChannel(): String = (catalog() as Result.Success).data.channels.single().channelId

    @Test
    fun regionTheServerRefusesStopsThePurchaseBeforePlay() {
        BillingClient.store = store
        // Setup opens only VN for payment, so the server refuses TH.
        val (result, extra) = purchase(region = "TH")
        assertEquals(PaymentError.PAYMENT_NOT_ELIGIBLE.code, result.errorInfo!!.code)
        assertFalse(extra.paymentEligibility!!.eligible)
        assertNotNull(extra.paymentEligibility!!.reason)
        // The refusal comes before Play: the billing flow was never launched.
        assertTrue(store.launched.isEmpty())
    }

    @Test
    fun pendingPurchaseIsNotCommittedAgainWithinTheInterval() {
        // With pending set, new purchases get a different purchaseState, which the SDK answers
        // with PENDING_TRANSACTION after one commit.
        store.pending = true
        BillingClient.store = store
        val (first, _) = purchase()
        assertEquals(PaymentError.PENDING_TRANSACTION.code, first.errorInfo!!.code)
        assertEquals(1, requests("/api/msdk/v2/pay/google/commit"))

        // Play hands the same pending purchase back on the next attempt.
        val (second, _) = purchase()
        assertEquals(PaymentError.PENDING_TRANSACTION.code, second.errorInfo!!.code)
        // Play returns the owned purchase without making a new one, and the SDK answers without a
        // second commit, so the purchase stays owned.
        assertEquals(1, requests("/api/msdk/v2/pay/google/commit"))
        assertEquals(1, store.owned.size)
    }

    @Test
    fun testChannelSwitchesCatalogAndPurchaseAwayFromPlay() {
        BillingClient.store = store
        // The switch stays on until it is turned off below; resetPayment also turns it off after
        // the test.
        PaymentManager.setTestChannel(true)
        assertTrue(PaymentManager.isTestChannelEnabled())
        assertEquals(TEST_CHANNEL, catalogChannel())
        val (result, _) = purchase()
        assertTrue((result as Result.Success).data.transactionId.isNotEmpty())
        // The commit goes to the test-channel path, and Play's billing flow is never launched.
        assertEquals(1, requests("/api/msdk/v2/pay/test-channel/commit"))
        assertTrue(store.launched.isEmpty())

        PaymentManager.setTestChannel(false)
        assertEquals(GOOGLE_CHANNEL, catalogChannel())
    }

    @Test
    fun latestTransactionIsTheNewestLiveOne() {
        val transactions = TransactionRecord.TransactionsManager()
        val purchase = TransactionRecord.Record(host, "account", ITEM, 1, 0, null)
        val topUp = TransactionRecord.Record(host, "top-up", ITEM, 1, 0, null)
        transactions["account"] = purchase
        transactions["top-up"] = topUp
        // The same user buys again, and that purchase finishes.
        transactions["account"] = purchase
        transactions.remove("account")
        assertSame(topUp, transactions.latestTransactionRecord())
    }

    @Test
    fun purchaseFlowOfACancelledCallerEndsCancelled() {
        val params = PurchaseRequestParams.Builder(ITEM).setRegion("VN").setServerId(1).build()
        val billingApi = GoogleBillingAPI.create(object : GoogleBillingCallback {
            override fun onPaymentComplete(purchases: List<Purchase>?) = Unit
            override fun onItemAlreadyOwned(purchases: List<Purchase>?) = Unit
            override fun onUserCanceled(purchases: List<Purchase>?) = Unit
            override fun onUnknownError(result: BillingResult, purchases: List<Purchase>?) = Unit
        })
        // activeToken!! relies on the guest login done in setup.
        val flow = PaymentFlow.create(host, "account", GooglePaymentMediator(), activeToken!!, params, billingApi)
        var result: Result<String>? = null
        // The coroutine cancels itself before calling initiate, so a result that stays null shows
        // initiate ended by cancellation instead of returning a value.
        runBlocking { launch { cancel(); result = flow.initiate() }.join() }
        assertNull(result)
    }
}
