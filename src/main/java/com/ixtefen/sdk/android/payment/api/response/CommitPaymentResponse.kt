/*
 * Reply of a purchase commit (Google Play or test channel): the result code and the transaction
 * id the server gave the purchase.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.google.gson.annotations.SerializedName

class CommitPaymentResponse : PaymentBaseResponse() {
    @SerializedName("transaction_id")
    var transactionId: String = ""
}
