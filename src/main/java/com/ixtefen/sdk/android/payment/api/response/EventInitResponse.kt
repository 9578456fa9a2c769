/*
 * Reply of an event purchase start: the event transaction id the purchase then carries.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.google.gson.annotations.SerializedName

class EventInitResponse : PaymentBaseResponse() {
    @SerializedName("data")
    var data: Data? = null

    val eventTransactionId: String
        get() = data?.eventTransactionId.orEmpty()

    class Data(
        @SerializedName("event_txn_id")
        val eventTransactionId: String? = null,
    )
}
