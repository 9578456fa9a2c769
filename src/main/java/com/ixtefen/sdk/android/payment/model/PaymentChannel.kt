/*
 * One payment channel of the pricing info: its channel id and the denominations sold through it.
 */
package com.ixtefen.sdk.android.payment.model

import androidx.annotation.Keep

@Keep
data class PaymentChannel(
    val channelId: String,
    val items: List<Denomination>,
)
