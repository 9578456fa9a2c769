/*
 * Reply of the event pricing info: channels and items as in the pricing info (the items carry
 * their event id), plus the pricing events running.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.payment.model.PaymentChannel

class EventPricingResponse : PaymentBaseResponse() {
    @SerializedName("channels")
    var channels: List<PricingResponse.Channel> = emptyList()

    @SerializedName("pricing_events")
    var pricingEvents: List<PricingEvent> = emptyList()

    fun toPaymentChannelList(channelID: String?): List<PaymentChannel> =
        channels.toPaymentChannelList(channelID)

    class PricingEvent(
        @SerializedName("event_id") val eventId: String = "",
        @SerializedName("item_id") val itemId: String = "",
        @SerializedName("start_time") val startTime: Long = 0,
        @SerializedName("end_time") val endTime: Long = 0,
    )
}
