/*
 * Holds the optional payment eligibility for a purchase; null means none was given.
 */
package com.ixtefen.sdk.android.payment.model

import androidx.annotation.Keep

@Keep
class PurchaseExtraInfo(
    val paymentEligibility: PaymentEligibility?
)
