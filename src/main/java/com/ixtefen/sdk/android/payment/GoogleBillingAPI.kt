/*
 * The Google Play billing calls of the payment code, each returning a Result: owned purchases by
 * product type, product details (of one type, or of either type), consume, acknowledge, the
 * billing flow, the country code. Every call first waits for a connected client through
 * BillingServiceConnection (cancelling a pending close); close ends the connection. Play's
 * purchase updates are sorted by response code onto the GoogleBillingCallback.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.model.Product
import com.ixtefen.sdk.android.payment.model.SubscriptionProduct
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The constructor is private, behind create. The callback is used only inside the purchase
 * listener given to BillingServiceConnection, so it sees purchase updates and none of the query
 * results.
 */
internal class GoogleBillingAPI private constructor(callback: GoogleBillingCallback) {

    /**
     * Play delivers purchases from launched flows here, not to launchBillingFlow; purchases may be
     * null and are handed on as they are.
     */
    private val connection = BillingServiceConnection.create { result, purchases ->
        when (result.responseCode) {
            BillingResponseCode.OK -> callback.onPaymentComplete(purchases)
            BillingResponseCode.ITEM_ALREADY_OWNED -> callback.onItemAlreadyOwned(purchases)
            BillingResponseCode.USER_CANCELED -> callback.onUserCanceled(purchases)
            else -> callback.onUnknownError(result, purchases)
        }
    }

    /**
     * The pending termination is cancelled first, so the connection is not closed while this call
     * waits or runs. A failed connect is returned as it is, so call never runs without a client.
     */
    private suspend fun <T> withClient(call: suspend (GoogleBillingClientAPI) -> Result<T>): Result<T> {
        connection.cancelExistingConnectionTerminationJob()
        return when (val client = connection.awaitConnectedBillingClient()) {
            is Result.Success -> call(client.data)
            is Result.Failure -> client
        }
    }

    /**
     * Stops at the first type whose query fails, so an in-app failure means subscriptions are
     * never queried; on success the map has exactly the keys INAPP and SUBS.
     */
    suspend fun queryAllPurchases(): Result<Map<String, List<Purchase>>> = withClient { client ->
        val purchases = mutableMapOf<String, List<Purchase>>()
        for (type in listOf(ProductType.INAPP, ProductType.SUBS)) {
            val (result, owned) = client.queryPurchases(QueryPurchasesParams.newBuilder().setProductType(type).build())
            if (result.responseCode != BillingResponseCode.OK) return@withClient result.toFailure()
            purchases[type] = owned
        }
        Result.Success(purchases)
    }

    /**
     * For products of unknown type: in-app products first, then subscriptions.
     */
    suspend fun queryProductDetails(productIds: List<String>): Result<List<Product>> {
        val products = mutableListOf<Product>()
        for (type in listOf(ProductType.INAPP, ProductType.SUBS)) {
            // A PRODUCT_NOT_FOUND for one type is skipped, since all the ids may be of the other
            // type; any other failure ends the loop. Example: ids that are only subscriptions give
            // not-found for INAPP and success for SUBS, so only the subscription products come
            // back. Each type is its own withClient call.
            when (val result = queryProductDetailsWithType(type, productIds)) {
                is Result.Success -> products.addAll(result.data)
                is Result.Failure -> if (result.error.code != PaymentError.PRODUCT_NOT_FOUND.code) return result
            }
        }
        // Empty only when both types came back not found, because a successful type always holds
        // at least one product.
        return if (products.isEmpty()) Result.Failure(PaymentError.PRODUCT_NOT_FOUND) else Result.Success(products)
    }

    /**
     * Fails with PRODUCT_NOT_FOUND when Play has none of the products (with an offer) of this type.
     */
    suspend fun queryProductDetailsWithType(type: String, productIds: List<String>): Result<List<Product>> =
        withClient { client ->
            val params = QueryProductDetailsParams.newBuilder().setProductList(productIds.map {
                QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type).build()
            }).build()
            val (result, details) = client.queryProductDetails(params)
            if (result.responseCode != BillingResponseCode.OK) return@withClient result.toFailure()
            // Details for which Product.from returns null are dropped, so an OK answer can still
            // end in PRODUCT_NOT_FOUND, with the type and ids as cause.
            val products = details.mapNotNull { Product.from(it) }
            if (products.isEmpty()) {
                Result.Failure(PaymentError.PRODUCT_NOT_FOUND.withCauseMessage("$type: $productIds"))
            } else {
                Result.Success(products)
            }
        }

    /**
     * On success it hands back the purchase token, not Play's answer.
     */
    suspend fun consume(purchase: Purchase): Result<String> = withClient { client ->
        client.consume(ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build())
            .toResult(purchase.purchaseToken)
    }

    /**
     * An already acknowledged purchase succeeds without calling Play, so acknowledging it twice
     * does not reach Play.
     */
    suspend fun acknowledge(purchase: Purchase): Result<String> = withClient { client ->
        if (purchase.isAcknowledged) return@withClient Result.Success(purchase.purchaseToken)
        client.acknowledge(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build())
            .toResult(purchase.purchaseToken)
    }

    /**
     * Opens Play's purchase screen; the purchase itself arrives later through the callback.
     */
    suspend fun launchBillingFlow(
        activity: Activity,
        product: Product,
        obfuscatedAccountId: String,
        obfuscatedProfileId: String,
    ): Result<String> = withClient { client ->
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(product.details)
            .apply { if (product is SubscriptionProduct) setOfferToken(product.offerToken) }
            .build()
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams))
            .setObfuscatedAccountId(obfuscatedAccountId)
            .setObfuscatedProfileId(obfuscatedProfileId)
            .build()
        // Play's BillingClient expects launchBillingFlow on the main thread, hence the switch. OK
        // here only means the screen opened, and success carries the product id.
        withContext(Dispatchers.Main) { client.launchBillingFlow(activity, params) }
            .toResult(product.productId)
    }

    fun close() = connection.close()

    suspend fun getCountryCode(): Result<String> = withClient { client ->
        val (result, config) = client.getBillingConfig()
        // An OK answer with a null config still fails through toFailure; OK is not in its table,
        // so it becomes UNKNOWN_ERROR.
        if (result.responseCode == BillingResponseCode.OK && config != null) {
            Result.Success(config.countryCode)
        } else {
            result.toFailure()
        }
    }

    private fun BillingResult.toResult(data: String): Result<String> =
        if (responseCode == BillingResponseCode.OK) Result.Success(data) else toFailure()

    /**
     * Each error is a copy of a constant, with Play's response code and debugMessage as its cause;
     * since MSDKError compares codes, callers can still match it against the constant. Example:
     * ITEM_ALREADY_OWNED becomes PENDING_TRANSACTION, code 4002.
     */
    private fun BillingResult.toFailure(): Result.Failure {
        val error = when (responseCode) {
            BillingResponseCode.USER_CANCELED -> CommonError.USER_CANCELLED
            BillingResponseCode.ITEM_ALREADY_OWNED -> PaymentError.PENDING_TRANSACTION
            BillingResponseCode.ITEM_UNAVAILABLE -> PaymentError.PRODUCT_NOT_FOUND
            BillingResponseCode.NETWORK_ERROR -> CommonError.NETWORK_EXCEPTION
            // All three mean the billing service could not be used, so they share one error; codes
            // not listed, such as DEVELOPER_ERROR, become UNKNOWN_ERROR.
            BillingResponseCode.SERVICE_DISCONNECTED,
            BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingResponseCode.BILLING_UNAVAILABLE -> PaymentError.CONNECT_BILLING_SERVICE_FAILED
            else -> CommonError.UNKNOWN_ERROR
        }
        return Result.Failure(error.withCauseMessage("Google billing response code: $responseCode $debugMessage"))
    }

    companion object {
        /**
         * The only way to build one.
         */
        fun create(callback: GoogleBillingCallback) = GoogleBillingAPI(callback)
    }
}
