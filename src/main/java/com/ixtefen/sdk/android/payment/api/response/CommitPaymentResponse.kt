/*
 * Reply of a purchase commit (Google Play or test channel): the result code in the envelope and
 * the transaction id the server gave the purchase.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.google.gson.annotations.SerializedName

class CommitPaymentResponse : PaymentBaseResponse() {
    @SerializedName("data")
    var data: Data? = null

    val transactionId: String
        get() = data?.transactionId.orEmpty()

    class Data(
        @SerializedName("transaction_id")
        val transactionId: String? = null,
    )
}
