/*
 * Receives the outcome of a Google Play purchase flow, sorted by Play's response code.
 */
package com.ixtefen.sdk.android.payment

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

internal interface GoogleBillingCallback {
    fun onPaymentComplete(purchases: List<Purchase>?)

    fun onItemAlreadyOwned(purchases: List<Purchase>?)

    fun onUserCanceled(purchases: List<Purchase>?)

    fun onUnknownError(result: BillingResult, purchases: List<Purchase>?)
}
