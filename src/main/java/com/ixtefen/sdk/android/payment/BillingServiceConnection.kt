/*
 * Keeps one billing client connected when needed and ends its connection when asked.
 * awaitConnectedBillingClient runs establishConnection on the main dispatcher under a ten-second
 * limit. establishConnection loops until the client reports connected: it waits while the client
 * is connecting, replaces a closed client and otherwise calls connect, which retries with a
 * growing pause. close launches endConnection on the main thread and keeps that job, so
 * cancelExistingConnectionTerminationJob can cancel it.
 */
package com.ixtefen.sdk.android.payment

import androidx.annotation.VisibleForTesting
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.TimeUnit

/**
 * Billing connection that wraps [BillingClient] and auto-handles
 * establishing the connection and automatically retries upon failure.
 **/
internal class BillingServiceConnection private constructor(
    private val onPurchaseUpdate: PurchasesUpdatedListener,
) {

    private var billingResult: BillingResult? = null

    @VisibleForTesting
    internal var client: GoogleBillingClientAPI = createBillingClient()
        private set

    @VisibleForTesting
    internal var closeConnectionJob: Job? = null

    suspend fun establishConnection() {
        // The loop exits only on CONNECTED, so without the outer timeout a client that never
        // connects would keep this loop running indefinitely.
        while (client.connectionState != BillingClient.ConnectionState.CONNECTED) {
            when (client.connectionState) {
                // Another start is already in progress, so this polls every 100 ms instead of
                // starting a second one.
                BillingClient.ConnectionState.CONNECTING -> delay(100)
                BillingClient.ConnectionState.CLOSED -> {
                    // A closed client is not reused; the fresh client is handled on the next pass
                    // of the loop.
                    client = createBillingClient()
                }

                else -> connect()
            }
        }
    }

    private fun createBillingClient(): GoogleBillingClientAPI {
        Logger.i("creating new BillingClient instance")
        return AutoRetryBillingClient.create(onPurchaseUpdate = onPurchaseUpdate)
    }

    private suspend fun connect() {
        Logger.i("establishing connection")
        var failCount = CONNECTION_RETRY_COUNT
        // This makes at most CONNECTION_RETRY_COUNT attempts and returns without throwing if all
        // fail, leaving the outer loop to decide what to do next.
        while (failCount-- > 0) {
            val result = client.startConnection().also { billingResult = it }
            if (result.responseCode == BillingClient.BillingResponseCode.OK) return
            result.debugMessage
                ?.takeUnless { it.isBlank() }
                ?.run(Logger::i)

            if (failCount > 0) {
                // With five attempts, the pauses after failures one to four are 500, 1000, 1500
                // and 2000 ms, and there is no pause after the last one.
                delay(500 * (CONNECTION_RETRY_COUNT - failCount).toLong())
            }
        }
    }


    /**
     * end the connection after ensuring there's no other running actions
     *
     * launch on main thread to ensure any existing actions running on main thread
     * is completed before ending the connection
     **/
    fun close() {
        GlobalScope.launch(Dispatchers.Main.immediate) {
            // If an earlier end-connection job is still active, no second one is started.
            if (closeConnectionJob?.isActive == true) return@launch

            closeConnectionJob = launch(Dispatchers.Main.immediate) { client.endConnection() }
            Logger.i("trigger delayed billing connection termination ${closeConnectionJob ?: ""}")
        }
    }

    internal suspend fun awaitConnectedBillingClient(): Result<GoogleBillingClientAPI> =
        withContext(Dispatchers.Main.immediate) {
            // On timeout the block yields null, which becomes a Failure with
            // CONNECT_BILLING_SERVICE_FAILED.
            withTimeoutOrNull(timeMillis = TimeUnit.SECONDS.toMillis(10)) {
                establishConnection()
                Result.Success(client)
            } ?: Result.Failure(
                PaymentError.CONNECT_BILLING_SERVICE_FAILED.withCauseMessage(
                    billingResult.toString()
                )
            )
        }

    fun cancelExistingConnectionTerminationJob() {
        // With no pending job this does nothing.
        val job = closeConnectionJob ?: return
        job.cancel()
        closeConnectionJob = null
        Logger.i("cancel delayed connection terminate action $job")
    }

    companion object {
        private const val CONNECTION_RETRY_COUNT = 5

        fun create(onPurchaseUpdate: PurchasesUpdatedListener) =
            BillingServiceConnection(onPurchaseUpdate = onPurchaseUpdate)
    }
}
