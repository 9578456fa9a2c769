/*
 * The payment errors, each an MSDKError with its own code (4000 up, apart from CommonError's and
 * the other areas' codes); Platform holds the errors of the store/channel side.
 */
package com.ixtefen.sdk.android.payment

import com.ixtefen.sdk.android.model.MSDKError

object PaymentError {
    @JvmField
    val CONNECT_BILLING_SERVICE_FAILED = MSDKError(4000, "Failed to connect to the billing service")

    @JvmField
    val PAYMENT_NOT_ELIGIBLE = MSDKError(4001, "The payment is not eligible")

    /**
     * GoogleBillingAPI maps Play's ITEM_ALREADY_OWNED to this error; no separate already-owned
     * error exists.
     */
    @JvmField
    val PENDING_TRANSACTION = MSDKError(4002, "The item has a pending transaction")

    @JvmField
    val SUBSCRIPTION_BINDING_FAILED = MSDKError(4003, "The subscription is bound to another account")

    @JvmField
    val INVALID_ACCOUNT_IDENTIFIER = MSDKError(4004, "Invalid account identifier")

    /**
     * 4005 and 4006 are separate codes; GoogleBillingAPI reports a missing Play product as
     * PRODUCT_NOT_FOUND, so code that matches that case must check 4006.
     */
    @JvmField
    val PRODUCT_SKU_NOT_FOUND = MSDKError(4005, "The product SKU is not found")

    @JvmField
    val PRODUCT_NOT_FOUND = MSDKError(4006, "The product is not found")

    @JvmField
    val PAYMENT_FAILED = MSDKError(4007, "The payment failed")

    @JvmField
    val REDEEM_LIMIT_REACHED = MSDKError(4008, "Redeem is requested too often")

    @JvmField
    val REDEEM_NOT_AVAILABLE = MSDKError(4009, "Nothing is available to redeem")

    @JvmField
    val ALREADY_REDEEMED = MSDKError(4010, "The rebate card is already redeemed")

    /**
     * Codes from 4100 up keep the store and channel errors apart from the general payment ones
     * below 4100.
     */
    object Platform {
        @JvmField
        val PAYMENT_CHANNEL_NOT_FOUND = MSDKError(4100, "The payment channel is not found")

        @JvmField
        val GOOGLE_BILLING_PENDING_TRANSACTION = MSDKError(4101, "The Google Play purchase is pending on the server")
    }
}
