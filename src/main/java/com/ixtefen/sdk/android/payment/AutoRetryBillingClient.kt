/*
 * A Play BillingClient (built for MSDK.application with the purchase listener and pending
 * purchases enabled) behind GoogleBillingClientAPI. Each query, consume and acknowledge that Play
 * answers with a passing failure (service unavailable, network, error, disconnected) is tried
 * again, up to three times in all with a growing pause; a disconnected client reconnects first.
 * The billing flow is launched once: it shows Play's UI.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingConfig
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.log.Logger
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The constructor is private, so instances come only from create, which builds the BillingClient;
 * callers see only GoogleBillingClientAPI.
 */
internal class AutoRetryBillingClient private constructor(
    private val client: BillingClient,
) : GoogleBillingClientAPI {

    /**
     * Read from the client on each access, so it reflects a reconnect made inside retrying.
     */
    override val connectionState: Int
        get() = client.connectionState

    /**
     * Resumes with whichever listener event comes first; the isActive checks drop a later event,
     * such as a disconnect after setup finished, because a second resume would throw.
     */
    override suspend fun startConnection(): BillingResult = suspendCancellableCoroutine { continuation ->
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (continuation.isActive) continuation.resume(billingResult)
            }

            // A disconnect is turned into a SERVICE_DISCONNECTED result, so callers handle it like
            // any other failed setup.
            override fun onBillingServiceDisconnected() {
                if (continuation.isActive) continuation.resume(
                    BillingResult.newBuilder().setResponseCode(BillingResponseCode.SERVICE_DISCONNECTED).build()
                )
            }
        })
    }

    override fun endConnection() = client.endConnection()

    /**
     * retrying reads the BillingResult out of the pair to decide, and the caller gets the pair
     * from the last attempt.
     */
    override suspend fun queryProductDetails(params: QueryProductDetailsParams) = retrying({ it.first }) {
        suspendCancellableCoroutine { continuation ->
            client.queryProductDetailsAsync(params) { result, details -> continuation.resume(result to details) }
        }
    }

    override suspend fun queryPurchases(params: QueryPurchasesParams) = retrying({ it.first }) {
        suspendCancellableCoroutine { continuation ->
            client.queryPurchasesAsync(params) { result, purchases -> continuation.resume(result to purchases) }
        }
    }

    /**
     * The purchase token passed to the listener is dropped; only the result decides the retry and
     * is returned.
     */
    override suspend fun consume(params: ConsumeParams) = retrying({ it }) {
        suspendCancellableCoroutine { continuation ->
            client.consumeAsync(params) { result, _ -> continuation.resume(result) }
        }
    }

    override suspend fun acknowledge(params: AcknowledgePurchaseParams) = retrying({ it }) {
        suspendCancellableCoroutine { continuation ->
            client.acknowledgePurchase(params) { result -> continuation.resume(result) }
        }
    }

    /**
     * Not suspending and not wrapped in retrying, so a failure code goes straight back to the
     * caller.
     */
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult =
        client.launchBillingFlow(activity, params)

    /**
     * Built with default GetBillingConfigParams on each call, and retried on the pair's
     * BillingResult like the queries.
     */
    override suspend fun getBillingConfig() = retrying({ it.first }) {
        suspendCancellableCoroutine<Pair<BillingResult, BillingConfig?>> { continuation ->
            client.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build()) { result, config ->
                continuation.resume(result to config)
            }
        }
    }

    /**
     * Runs call, then gets its code through resultOf. Worked case with MAX_ATTEMPTS 3 and 500 ms:
     * ERROR on attempt 1 waits 500 ms, ERROR on attempt 2 waits 1000 ms, and attempt 3's answer is
     * returned whatever its code, so there are at most 1.5 s of pauses. A code outside
     * RETRYABLE_CODES, such as OK or USER_CANCELED, returns at once.
     */
    private suspend fun <T> retrying(resultOf: (T) -> BillingResult, call: suspend () -> T): T {
        var attempt = 1
        while (true) {
            val answer = call()
            val code = resultOf(answer).responseCode
            if (code !in RETRYABLE_CODES || attempt == MAX_ATTEMPTS) return answer
            Logger.i("billing call failed with response code $code, retrying")
            // Reconnects before the pause; the result of startConnection is not checked, so a
            // failed reconnect just shows up as another failed attempt.
            if (code == BillingResponseCode.SERVICE_DISCONNECTED) startConnection()
            // attempt++ gives the old value to the delay, then counts the next attempt.
            delay(RETRY_DELAY_MILLIS * attempt++)
        }
    }

    companion object {
        private const val MAX_ATTEMPTS = 3
        private const val RETRY_DELAY_MILLIS = 500L
        /**
         * Only these codes lead to another attempt; every other code ends retrying at once.
         */
        private val RETRYABLE_CODES = setOf(
            BillingResponseCode.SERVICE_DISCONNECTED,
            BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingResponseCode.NETWORK_ERROR,
            BillingResponseCode.ERROR,
        )

        /**
         * Purchase updates from billing flows go to onPurchaseUpdate, not through the retried
         * calls, and the client is tied to MSDK.application rather than to an activity.
         */
        fun create(onPurchaseUpdate: PurchasesUpdatedListener): GoogleBillingClientAPI = AutoRetryBillingClient(
            BillingClient.newBuilder(MSDK.application)
                .setListener(onPurchaseUpdate)
                .enablePendingPurchases()
                .build()
        )
    }
}
