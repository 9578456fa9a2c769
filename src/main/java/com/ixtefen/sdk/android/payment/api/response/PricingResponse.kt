/*
 * Reply of the pricing info: the payment channels with their items (denominations), each item
 * with its subscription terms and the player's subscription state when it is a subscription.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.payment.model.Denomination
import com.ixtefen.sdk.android.payment.model.PaymentChannel

/**
 * Gson fills the fields by their serialized names; as every constructor parameter below has a
 * default, a key missing from the JSON keeps that default.
 */
class PricingResponse : PaymentBaseResponse() {
    @SerializedName("channels")
    var channels: List<Channel> = emptyList()

    /**
     * The channels of the reply; when [channelID] is given, only that channel.
     */
    fun toPaymentChannelList(channelID: String?): List<PaymentChannel> =
        channels.toPaymentChannelList(channelID)

    /**
     * A channel whose items key is absent keeps null, which toPaymentChannelList turns into a
     * channel with no denominations.
     */
    class Channel(
        @SerializedName("channel_id")
        val channelId: String = "",
        @SerializedName("items")
        val items: List<Item>? = null,
    ) {
        // One denomination as the server sends it; its currency key lands in priceCode, and a
        // missing price_amount_micros leaves Denomination.MICRO_PRICE_DEFAULT_VALUE.
        class Item(
            @SerializedName("item_id") val itemId: String = "",
            @SerializedName("name") val name: String = "",
            @SerializedName("app_points") val appPoints: Int = 0,
            @SerializedName("icon_url") val iconUrl: String = "",
            @SerializedName("price") val price: String = "",
            @SerializedName("currency") val priceCode: String = "",
            @SerializedName("price_amount_micros") val microPrice: Long = Denomination.MICRO_PRICE_DEFAULT_VALUE,
            @SerializedName("is_promo") val isPromo: Boolean = false,
            @SerializedName("promo_points") val promoPoints: Int = 0,
            @SerializedName("one_time_promo_points") val oneTimePromoPoints: Int = 0,
            @SerializedName("rebate_card_id") val rebateCardId: Long = 0,
            @SerializedName("app_item_id") val appItemId: Long = 0,
            @SerializedName("point_name") val pointName: String = "",
            @SerializedName("event_id") val eventId: String = "",
            @SerializedName("sub") val sub: Sub? = null,
            @SerializedName("sub_info") val subInfo: SubscriptionInfo? = null,
        ) {
            /**
             * Copies the fields across by name; subscription is built only when sub is present,
             * paired with subInfo, which may be null, so an item carrying sub_info but no sub
             * becomes a plain one-time denomination.
             */
            fun toDenomination() = Denomination(
                name = name,
                itemId = itemId,
                appPoints = appPoints,
                iconUrl = iconUrl,
                price = price,
                isPromo = isPromo,
                promoPoints = promoPoints,
                oneTimePromoPoints = oneTimePromoPoints,
                rebateCardId = rebateCardId,
                appItemId = appItemId,
                pointName = pointName,
                subscription = sub?.let { Denomination.Subscription(it, subInfo) },
                priceCode = priceCode,
                eventId = eventId,
                microPrice = microPrice,
            )
        }

        // Subscription terms, passed to Denomination.Subscription together with the item's
        // subInfo.
        class Sub(
            @SerializedName("period") val period: Int = 0,
            @SerializedName("intro_price") val introPrice: String = "",
            @SerializedName("intro_currency_amount") val introCurrencyAmount: Double = 0.0,
            @SerializedName("intro_cycle") val introCycle: Int = 0,
        )
    }

    /**
     * Fields are nullable with null defaults, so a state the server leaves out stays null rather
     * than reading as 0.
     */
    class SubscriptionInfo(
        @SerializedName("status") val status: Int? = null,
        @SerializedName("last_payment_time") val lastPaymentTime: Long? = null,
        @SerializedName("on_hold_since") val onHoldSince: Long? = null,
        @SerializedName("grace_period_expire") val gracePeriodExpire: Long? = null,
    )
}

/**
 * Shared by the pricing and event pricing replies, and the channel order is kept. With channels a
 * and b, channelID b gives one PaymentChannel for b, null gives both, and an id matching neither
 * gives an empty list.
 */
internal fun List<PricingResponse.Channel>.toPaymentChannelList(channelID: String?): List<PaymentChannel> =
    filter { channelID == null || it.channelId == channelID }
        .map { channel -> PaymentChannel(channel.channelId, channel.items.orEmpty().map { it.toDenomination() }) }
