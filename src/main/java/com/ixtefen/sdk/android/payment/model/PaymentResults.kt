/*
 * Small result models of the payment calls: event start, redeem, rebate options, app items, event
 * configs, event pricing, and whether prices were localized.
 */
package com.ixtefen.sdk.android.payment.model

import androidx.annotation.Keep
import com.ixtefen.sdk.android.payment.api.response.EventInitResponse
import com.ixtefen.sdk.android.payment.api.response.EventPricingResponse
import com.ixtefen.sdk.android.payment.api.response.RedeemResponse

@Keep
class EventInitResult(response: EventInitResponse) {
    val eventTransactionId: String = response.eventTransactionId
}

@Keep
class RedeemInfo(response: RedeemResponse) {
    val isSuccess: Boolean = response.isSuccess
}

@Keep
class RebateOptionItem(
    val id: Long,
    val info: Info,
) {
    @Keep
    class Info(val name: String)
}

@Keep
class AppItem(
    val id: Long,
    val name: String,
    val iconUrl: String,
)

/**
 * Times are Unix seconds.
 */
@Keep
class LessIsMoreEvent(
    val eventId: String,
    val itemId: String,
    val startTime: Long,
    val endTime: Long,
)

@Keep
data class PricingEventInfo(
    val denomination: List<Denomination>,
    val pricingEvents: List<EventPricingResponse.PricingEvent>,
    val localizeResult: LocalizeResult,
)

enum class LocalizeResult {
    NOT_SPECIFIED,
    SUCCEED,
    FAILED,
}
