/*
 * The result of a finished purchase: the quantity bought and the server's commit reply, whose
 * transaction id the game reads.
 */
package com.ixtefen.sdk.android.payment.model

import androidx.annotation.Keep
import com.ixtefen.sdk.android.payment.api.response.CommitPaymentResponse

@Keep
class TransactionInfo(
    val quantity: Int,
    val commitResponse: CommitPaymentResponse,
) {
    val transactionId: String
        get() = commitResponse.transactionId
}
