/*
 * Reply of the event pricing info: channels and items as in the pricing info (the items carry
 * their event id), plus the pricing events running.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.payment.model.PaymentChannel

class EventPricingResponse : PaymentBaseResponse() {
    @SerializedName("data")
    var data: Data? = null

    val pricingEvents: List<PricingEvent>
        get() = data?.pricingEvents.orEmpty()

    fun toPaymentChannelList(channelID: String?): List<PaymentChannel> =
        data?.channels.toPaymentChannelList(channelID)

    class Data(
        @SerializedName("channels")
        val channels: List<PricingResponse.Channel>? = null,
        @SerializedName("pricing_events")
        val pricingEvents: List<PricingEvent>? = null,
    )

    class PricingEvent(
        @SerializedName("event_id") val eventId: String = "",
        @SerializedName("item_id") val itemId: String = "",
        @SerializedName("start_time") val startTime: Long = 0,
        @SerializedName("end_time") val endTime: Long = 0,
    )
}
