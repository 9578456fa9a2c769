/*
 * Turns a Bundle into purchase parameters for the single channel id it handles, and returns null
 * for any other id so no params are built. A missing item id or locale falls back to an empty
 * string.
 */
package com.ixtefen.sdk.android.payment.model

import android.os.Bundle
import com.ixtefen.sdk.android.payment.model.PaymentParamsFactory.KEY_GAME_DATA
import com.ixtefen.sdk.android.payment.model.PaymentParamsFactory.KEY_IP_COUNTRY
import com.ixtefen.sdk.android.payment.model.PaymentParamsFactory.KEY_IS_OFFER_PERSONALIZED
import com.ixtefen.sdk.android.payment.model.PaymentParamsFactory.KEY_ITEM_ID
import com.ixtefen.sdk.android.payment.model.PaymentParamsFactory.KEY_LOCALE
import com.ixtefen.sdk.android.utils.LocaleUtils

class GooglePaymentParamsBuilder : PaymentParamsBuilder {
    override fun build(channelId: String, bundle: Bundle): PurchaseRequestParams? {
        if (channelId != PurchaseRequestParams.CHANNEL_ID) {
            return null
        }

        return PurchaseRequestParams.Builder(bundle.getString(KEY_ITEM_ID).orEmpty()).applyPaymentBundle(bundle)
            .setLocale(LocaleUtils.parseLocale(bundle.getString(KEY_LOCALE).orEmpty()))
            .setIsOfferPersonalized(bundle.getBoolean(KEY_IS_OFFER_PERSONALIZED))
            .setIpCountry(bundle.getString(KEY_IP_COUNTRY))
            .apply {
                // Set only when the bundle holds gameData, so the builder keeps its own default
                // otherwise.
                bundle.getString(KEY_GAME_DATA)?.also {
                    setGameData(it)
                }
            }
            .build()
    }
}
