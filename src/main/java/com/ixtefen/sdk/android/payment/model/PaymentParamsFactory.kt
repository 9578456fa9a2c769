/*
 * Turns a Bundle of launch arguments into LaunchPurchaseRequestParams for a payment flow. create()
 * asks every PaymentParamsBuilder found by ComponentLoader in turn and takes the first non-null
 * result. If no builder answers, it builds default params straight from the public keys.
 */
package com.ixtefen.sdk.android.payment.model

import android.os.Bundle
import com.ixtefen.sdk.android.component.ComponentLoader
import com.ixtefen.sdk.android.payment.model.PaymentParamsFactory.KEY_EVENT_ID
import com.ixtefen.sdk.android.payment.model.PaymentParamsFactory.KEY_REGION
import com.ixtefen.sdk.android.payment.model.PaymentParamsFactory.KEY_ROLE_ID
import com.ixtefen.sdk.android.payment.model.PaymentParamsFactory.KEY_SERVER_ID
import com.ixtefen.sdk.android.payment.model.PaymentParamsFactory.KEY_TOPUP_LIMIT

object PaymentParamsFactory {
    const val KEY_ITEM_ID = "itemId"
    const val KEY_ITEM_COUNT = "itemCount"
    const val KEY_SERVER_ID = "serverId"
    const val KEY_ROLE_ID = "roleId"
    const val KEY_REGION = "region"
    const val KEY_EVENT_ID = "eventId"
    const val KEY_LOCALE = "locale"
    const val KEY_IS_SANDBOX = "isSandbox"
    const val KEY_TOPUP_LIMIT = "topupLimit"
    const val KEY_SHOW_PURCHASE_LOADING = "showPurchaseLoading"
    const val KEY_GAME_DATA = "gameData"
    const val KEY_IS_OFFER_PERSONALIZED = "isOfferPersonalized"

    @Internal internal const val KEY_PRODUCT_NAME = "productName"

    @Internal internal const val KEY_PRODUCT_DESCRIPTION = "productDescription"

    @Internal internal const val KEY_IP_COUNTRY = "ipCountry"

    @JvmStatic
    fun create(@PaymentFlowConfig.Flow channelId: String, bundle: Bundle): LaunchPurchaseRequestParams {
        var params: LaunchPurchaseRequestParams? = null

        val builders = ComponentLoader.getComponents(PaymentParamsBuilder::class)
        for (builder in builders) {
            // A null result moves on to the next builder; the first non-null one ends the loop, so
            // loading order decides which builder wins.
            params = builder.build(channelId, bundle) ?: continue
            break
        }
        // Missing strings become empty and missing longs 0; topupLimit stays null unless the key
        // is present, since getInt would otherwise return 0.
        return params ?: LaunchPurchaseRequestParams(
            itemId = bundle.getString(KEY_ITEM_ID).orEmpty(),
            serverId = bundle.getLong(KEY_SERVER_ID),
            roleId = bundle.getLong(KEY_ROLE_ID),
            region = bundle.getString(KEY_REGION).orEmpty(),
            eventId = bundle.getString(KEY_EVENT_ID).orEmpty(),
            topupLimit = bundle.takeIf { it.containsKey(KEY_TOPUP_LIMIT) }?.getInt(KEY_TOPUP_LIMIT),
        )
    }
}

/**
 * Copies the shared Bundle keys into any LaunchPurchaseRequestParams builder, keeping the
 * builder's concrete type for chaining.
 */
@Internal
internal fun <T : LaunchPurchaseRequestParams.Builder<T>> T.applyPaymentBundle(bundle: Bundle): T {
    // Absent ids read as 0 and absent strings as empty.
    setServerId(bundle.getLong(KEY_SERVER_ID))
    setRoleId(bundle.getLong(KEY_ROLE_ID))
    setRegion(bundle.getString(KEY_REGION).orEmpty())
    setEventId(bundle.getString(KEY_EVENT_ID).orEmpty())
    // Checked first so an absent limit leaves the builder's current value alone rather than
    // setting 0.
    if (bundle.containsKey(KEY_TOPUP_LIMIT)) {
        setTopupLimit(bundle.getInt(KEY_TOPUP_LIMIT))
    }
    return this
}
