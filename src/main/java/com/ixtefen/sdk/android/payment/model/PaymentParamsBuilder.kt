/*
 * Pluggable converter from a flow's Bundle to purchase params; returning null lets the factory try
 * the next one.
 */
package com.ixtefen.sdk.android.payment.model

import android.os.Bundle

interface PaymentParamsBuilder {
    fun build(
        @PaymentFlowConfig.Flow channelId: String,
        bundle: Bundle,
    ): LaunchPurchaseRequestParams?
}
