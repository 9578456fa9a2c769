/*
 * Reply of an event purchase start: the event transaction id the purchase then carries.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.google.gson.annotations.SerializedName

class EventInitResponse : PaymentBaseResponse() {
    @SerializedName("event_txn_id")
    var eventTransactionId: String = ""
}
