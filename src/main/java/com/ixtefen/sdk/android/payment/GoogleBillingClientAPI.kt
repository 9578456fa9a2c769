/*
 * The Play BillingClient calls the payment code makes, in suspending form: connection, product
 * details, owned purchases, consume, acknowledge, billing flow and billing config.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingConfig
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

/**
 * Each suspending call hands back Play's BillingResult, alone or paired with its data, instead of
 * throwing, so callers check responseCode themselves; launchBillingFlow and endConnection do not
 * suspend.
 */
internal interface GoogleBillingClientAPI {
    /**
     * One of BillingClient.ConnectionState.
     */
    val connectionState: Int

    /**
     * Suspends until setup finishes or the service disconnects, and the result's code tells which.
     */
    suspend fun startConnection(): BillingResult

    fun endConnection()

    suspend fun queryProductDetails(params: QueryProductDetailsParams): Pair<BillingResult, List<ProductDetails>>

    suspend fun queryPurchases(params: QueryPurchasesParams): Pair<BillingResult, List<Purchase>>

    suspend fun consume(params: ConsumeParams): BillingResult

    suspend fun acknowledge(params: AcknowledgePurchaseParams): BillingResult

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult

    /**
     * The config is nullable, so an OK code alone does not promise a country code.
     */
    suspend fun getBillingConfig(): Pair<BillingResult, BillingConfig?>
}
