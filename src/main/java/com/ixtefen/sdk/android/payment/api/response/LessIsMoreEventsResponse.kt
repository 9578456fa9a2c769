/*
 * Reply of the event configs: their version and the events. It is also stored whole (as JSON) in
 * PaymentCache and read back while the server's version is unchanged.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.payment.model.LessIsMoreEvent

class LessIsMoreEventsResponse : PaymentBaseResponse() {
    @SerializedName("version")
    var version: String = ""

    @SerializedName("events")
    var events: List<Event> = emptyList()

    /**
     * Times are Unix seconds.
     */
    class Event(
        @SerializedName("event_id") val eventId: String = "",
        @SerializedName("item_id") val itemId: String = "",
        @SerializedName("start_time") val startTime: Long = 0,
        @SerializedName("end_time") val endTime: Long = 0,
    )
}

/**
 * With [activeOnly], only the events running now (start <= now < end) are kept.
 */
fun List<LessIsMoreEventsResponse.Event>.convertToModelType(activeOnly: Boolean): List<LessIsMoreEvent> {
    val now = System.currentTimeMillis() / 1000
    return filter { !activeOnly || (it.startTime <= now && now < it.endTime) }
        .map { LessIsMoreEvent(it.eventId, it.itemId, it.startTime, it.endTime) }
}
