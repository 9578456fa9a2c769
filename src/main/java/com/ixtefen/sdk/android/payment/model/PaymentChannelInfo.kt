/*
 * Holds a payment-info request together with its channels and localization result.
 */
package com.ixtefen.sdk.android.payment.model

import androidx.annotation.Keep

@Keep
@ConsistentCopyVisibility
data class PaymentChannelInfo internal constructor(
    val requestParams: PaymentInfoRequestParams,
    val channels: List<PaymentChannel>,
    val localizeResult: LocalizeResult,
) {
    /**
     * Returns a copy with the same request params; channels stay unchanged unless a new list is
     * passed.
     */
    fun withLocalizedProductPrice(
        channels: List<PaymentChannel> = this.channels,
        localizeResult: LocalizeResult,
    ) = copy(
        channels = channels,
        localizeResult = localizeResult,
    )
}
