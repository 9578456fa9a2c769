/*
 * Eligibility parameters that add the store price and an optional IP region to the common set.
 */
package com.ixtefen.sdk.android.payment.api

import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.model.LaunchPurchaseRequestParams

class OverseasPaymentEligibilityRequestParams(
    token: AuthToken,
    uid: String?,
    params: LaunchPurchaseRequestParams,
    private val priceCurrencyCode: String,
    private val priceAmountMicros: Long,
    topupLimit: Int?,
    channelId: String,
    private val ipCountry: String?,
) : PaymentEligibilityRequestParams(
    token,
    uid,
    params,
    topupLimit,
    channelId,
) {

    /**
     * A price of 1990000 micros goes out unchanged as the string "1990000". ip_region is added
     * only when ipCountry is not null.
     */
    override fun build(): Map<String, String> = buildCommonParams().apply {
        put("local_currency", priceCurrencyCode)
        put("display_local_currency_amount", priceAmountMicros.toString())
        ipCountry?.let { put("ip_region", it) }
    }

}
