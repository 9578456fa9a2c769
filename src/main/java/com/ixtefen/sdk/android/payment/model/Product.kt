/*
 * A product as Google Play prices it, built from Play's ProductDetails: a one-time (in-app)
 * product with its offer price, or a subscription with its standard (base plan) offer. The
 * ProductDetails and the offer token stay with it for launching the billing flow.
 */
package com.ixtefen.sdk.android.payment.model

import com.android.billingclient.api.ProductDetails

sealed class Product(internal val details: ProductDetails) {
    val productId: String
        get() = details.productId

    abstract val priceCurrencyCode: String

    abstract val priceAmountInMicros: Long

    internal companion object {
        /**
         * Null when Play gives the product no offer to buy.
         */
        fun from(details: ProductDetails): Product? {
            details.oneTimePurchaseOfferDetails?.let {
                return OneTimeProduct(details, it.formattedPrice, it.priceCurrencyCode, it.priceAmountMicros)
            }
            val offer = details.subscriptionOfferDetails?.firstOrNull() ?: return null
            val phase = offer.pricingPhases.pricingPhaseList.lastOrNull() ?: return null
            return SubscriptionProduct(
                details,
                offer.offerToken,
                SubscriptionProduct.Offer(phase.formattedPrice, phase.priceCurrencyCode, phase.priceAmountMicros)
            )
        }
    }
}

class OneTimeProduct internal constructor(
    details: ProductDetails,
    val price: String,
    val currencyCode: String,
    val priceAmountMicros: Long,
) : Product(details) {
    override val priceCurrencyCode: String
        get() = currencyCode

    override val priceAmountInMicros: Long
        get() = priceAmountMicros
}

class SubscriptionProduct internal constructor(
    details: ProductDetails,
    internal val offerToken: String,
    val standardOffer: Offer,
) : Product(details) {
    override val priceCurrencyCode: String
        get() = standardOffer.currencyCode

    override val priceAmountInMicros: Long
        get() = standardOffer.priceAmountMicros

    class Offer(
        val price: String,
        val currencyCode: String,
        val priceAmountMicros: Long,
    )
}
