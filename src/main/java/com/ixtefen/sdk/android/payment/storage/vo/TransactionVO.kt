/*
 * A stored transaction record that Gson maps through its serialized names; isValid accepts it only
 * for the expected key with a currency and a non-negative price.
 */
package com.ixtefen.sdk.android.payment.storage.vo

import com.google.gson.annotations.SerializedName

data class TransactionVO(
    @SerializedName("key")
    val key: String = "",

    @SerializedName("currency")
    val currency: String = "",

    @SerializedName("region")
    val region: String = "",

    @SerializedName("price_amount_micros")
    val priceAmountMicro: Long = DEFAULT_PRICE_AMOUNT,

    @SerializedName("ip_country")
    val ipCountry: String? = null
) {
    fun isValid(expectedKey: String): Boolean =
        expectedKey == key && currency.isNotEmpty() && priceAmountMicro >= 0

    companion object {
        /**
         * Negative, so a record that never got a price fails isValid.
         */
        const val DEFAULT_PRICE_AMOUNT = -1L
    }
}
