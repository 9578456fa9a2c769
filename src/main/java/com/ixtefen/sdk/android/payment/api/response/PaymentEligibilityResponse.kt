/*
 * Reply of the eligibility check: whether the account may pay, and the server's reason when not.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.google.gson.annotations.SerializedName

class PaymentEligibilityResponse : PaymentBaseResponse() {
    @SerializedName("eligible")
    var eligible: Boolean = false

    @SerializedName("reason")
    var reason: String? = null
}
