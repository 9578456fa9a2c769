/*
 * The eligibility answer for a purchase, with the price (currency, micros) it was asked for.
 */
package com.ixtefen.sdk.android.payment.model

import androidx.annotation.Keep
import com.ixtefen.sdk.android.payment.api.response.PaymentEligibilityResponse

@Keep
class PaymentEligibility(
    response: PaymentEligibilityResponse,
    val currency: String,
    val priceMicros: Long,
) {
    val eligible: Boolean = response.eligible

    val reason: String? = response.reason
}
