/*
 * Turns a Bundle into purchase parameters for the single channel id it handles, and returns null
 * for any other id so no params are built. A missing item id or locale falls back to an empty
 * string.
 */
package com.ixtefen.sdk.android.payment.model

import android.os.Bundle
import com.ixtefen.sdk.android.utils.LocaleUtils

class GooglePaymentParamsBuilder : PaymentParamsBuilder {
    override fun build(channelId: String, bundle: Bundle): PurchaseRequestParams? {
        if (channelId != "201069") {
            return null
        }

        return PurchaseRequestParams.Builder(bundle.getString("itemId").orEmpty()).applyPaymentBundle(bundle)
            .setLocale(LocaleUtils.parseLocale(bundle.getString("locale").orEmpty()))
            .setIsOfferPersonalized(bundle.getBoolean("isOfferPersonalized"))
            .setIpCountry(bundle.getString("ipCountry"))
            .apply {
                // Set only when the bundle holds gameData, so the builder keeps its own default
                // otherwise.
                bundle.getString("gameData")?.also {
                    setGameData(it)
                }
            }
            .build()
    }
}
