/*
 * Reply of the eligibility check: whether the account may pay, and the server's reason when not.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.google.gson.annotations.SerializedName

class PaymentEligibilityResponse : PaymentBaseResponse() {
    @SerializedName("data")
    var data: Data? = null

    val eligible: Boolean
        get() = data?.eligible ?: false

    val reason: String?
        get() = data?.reason

    class Data(
        @SerializedName("eligible")
        val eligible: Boolean = false,
        @SerializedName("reason")
        val reason: String? = null,
    )
}
