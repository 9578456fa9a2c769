package com.ixtefen.sdk.android.payment

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.UnpaidStore
import com.ixtefen.sdk.android.payment.model.Denomination
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Play Store as a test sets it behind the billing stand-in: it prices the products of
 * [prices] (id to micros, in [currency]) and, only when [paid], completes the billing flow: the
 * purchase becomes owned and, when [deliver], Play reports it to the app. [pending] purchases
 * stay pending in Play. This is the test-side switch to paid; the stand-in itself answers unpaid.
 */
class TestPlayStore(
    private val prices: Map<String, Long>,
    private val currency: String = "VND",
    var paid: Boolean = false,
    var deliver: Boolean = true,
    var pending: Boolean = false,
) : UnpaidStore() {
    val owned = mutableListOf<Purchase>()
    val launched = mutableListOf<String>()
    private var orders = 0

    override fun queryProductDetails(productType: String, productIds: List<String>): List<ProductDetails> =
        if (productType != BillingClient.ProductType.INAPP) emptyList()
        else productIds.filter { it in prices }.map { id ->
            val micros = prices.getValue(id)
            ProductDetails(id, productType, ProductDetails.OneTimePurchaseOfferDetails("${micros / Denomination.MICRO_PRICE_UNIT} $currency", micros, currency))
        }

    override fun queryPurchases(productType: String): List<Purchase> =
        if (productType == BillingClient.ProductType.INAPP) owned.toList() else emptyList()

    override fun launchBillingFlow(
        activity: Activity, productDetails: ProductDetails, obfuscatedAccountId: String,
        obfuscatedProfileId: String, listener: PurchasesUpdatedListener,
    ): BillingResult {
        launched += productDetails.productId
        if (!paid) return super.launchBillingFlow(activity, productDetails, obfuscatedAccountId, obfuscatedProfileId, listener)
        // A purchase still pending in Play is handed back rather than bought twice.
        owned.firstOrNull { productDetails.productId in it.products }?.let { purchase ->
            if (deliver) Handler(Looper.getMainLooper()).post { listener.onPurchasesUpdated(ok(), listOf(purchase)) }
            return ok()
        }
        val order = ++orders
        val json = JSONObject()
            .put("orderId", "GPA.test-$order")
            .put("productIds", JSONArray(listOf(productDetails.productId)))
            .put("purchaseToken", "token-$order-${productDetails.productId}")
            .put("purchaseState", if (pending) 4 else 0)
            .put("quantity", 1)
            .put("acknowledged", false)
            .put("obfuscatedAccountId", obfuscatedAccountId)
            .put("obfuscatedProfileId", obfuscatedProfileId)
        val purchase = Purchase(json.toString(), "signature-$order")
        owned += purchase
        if (deliver) Handler(Looper.getMainLooper()).post { listener.onPurchasesUpdated(ok(), listOf(purchase)) }
        return ok()
    }

    override fun consume(purchaseToken: String): BillingResult =
        if (owned.removeIf { it.purchaseToken == purchaseToken }) ok() else super.consume(purchaseToken)

    private fun ok() = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
}
