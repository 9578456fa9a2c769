/*
 * Holds one purchasable denomination as a Parcelable value: its item ids, points, display price
 * and promo figures, plus an optional Subscription built from a pricing response. Subscription
 * status codes are mapped through Status.of, and copy rebuilds the object changing only name,
 * price, currency code, event id and micro price while keeping every other field.
 */
package com.ixtefen.sdk.android.payment.model

import android.os.Parcelable
import com.ixtefen.sdk.android.payment.api.response.PricingResponse
import kotlinx.parcelize.Parcelize

@Parcelize
class Denomination(
    val name: String,
    val itemId: String,
    val appPoints: Int,
    val iconUrl: String,
    val price: String,
    val isPromo: Boolean,
    val promoPoints: Int,
    val oneTimePromoPoints: Int,
    val rebateCardId: Long,
    val appItemId: Long,
    val pointName: String,
    val subscription: Subscription? = null,
    val priceCode: String = "",
    val eventId: String = "",
    val microPrice: Long = MICRO_PRICE_DEFAULT_VALUE,
    val localized: Boolean = false,
) : Parcelable {

    companion object {
        /**
         * Micro units per currency unit, so a microPrice of 4_990_000 corresponds to 4.99.
         */
        const val MICRO_PRICE_UNIT = 1_000_000
        /**
         * Default for microPrice when the caller passes none.
         */
        const val MICRO_PRICE_DEFAULT_VALUE = -1L
    }

    /**
     * True exactly when subscription details were supplied, and false for a plain item whose
     * subscription is null.
     */
    val isSubscription: Boolean
        get() = subscription != null

    @Parcelize
    @ConsistentCopyVisibility
    data class Subscription internal constructor(
        val period: Int,
        val status: Status,
        val lastPaymentTime: Long,
        val introPrice: String,
        val introCurrencyAmount: Double,
        val introCycle: Int,
        val onHoldSince: Long,
        val gracePeriodExpiryTime: Long,
    ) : Parcelable {

        enum class Status(val value: Int) {
            NONE(-1),
            ACTIVE(0),
            EXPIRED(1),
            CANCELLED(2),
            REVOKED(3),
            TRANSFERRED(4),
            SCHEDULED(5);

            companion object {
                /**
                 * Null and unknown codes both give NONE: of(3) returns REVOKED, while of(9) and
                 * of(null) return NONE.
                 */
                fun of(status: Int?) = entries.firstOrNull { status != null && it.value == status } ?: NONE
            }
        }

        /**
         * Period and intro pricing come from the channel sub, and status and the three timestamps
         * come from info, so a null info yields status NONE and zero times.
         */
        internal constructor(
            sub: PricingResponse.Channel.Sub,
            info: PricingResponse.SubscriptionInfo?
        ) : this(
            sub.period,
            Status.of(info?.status),
            info?.lastPaymentTime ?: 0,
            sub.introPrice,
            sub.introCurrencyAmount,
            sub.introCycle,
            info?.onHoldSince ?: 0,
            info?.gracePeriodExpire ?: 0
        )
    }

    // Supplying a price marks the copy as localized.
    @JvmOverloads
    fun copy(
        name: String? = null,
        price: String? = null,
        priceCurrencyCode: String? = null,
        eventId: String? = null,
        microPrice: Long? = null,
    ): Denomination = Denomination(
        name = name ?: this.name,
        itemId = this.itemId,
        appPoints = appPoints,
        iconUrl = iconUrl,
        price = price ?: this.price,
        isPromo = isPromo,
        promoPoints = promoPoints,
        oneTimePromoPoints = oneTimePromoPoints,
        rebateCardId = rebateCardId,
        appItemId = appItemId,
        pointName = pointName,
        subscription = subscription,
        priceCode = priceCurrencyCode ?: this.priceCode,
        eventId = eventId ?: this.eventId,
        microPrice = microPrice ?: this.microPrice,
        localized = price != null || localized,
    )
}
