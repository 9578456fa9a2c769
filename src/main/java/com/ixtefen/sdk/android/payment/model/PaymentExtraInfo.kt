/*
 * Carries optional payment eligibility and an internal payment step code.
 */
package com.ixtefen.sdk.android.payment.model

import androidx.annotation.Keep

@Keep
class PaymentExtraInfo(
    val paymentEligibility: PaymentEligibility?,
    /**
     * @see InternalPaymentStep
     */
    @InternalPaymentStep val paymentStep: Int,
) {
    companion object {
        /**
         * Fallback value with no eligibility and step zero.
         */
        fun default() =
            PaymentExtraInfo(paymentEligibility = null, paymentStep = 0)
    }
}
