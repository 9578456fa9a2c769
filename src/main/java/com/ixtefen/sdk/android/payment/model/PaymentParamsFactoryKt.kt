/*
 * Copies the shared Bundle keys into any LaunchPurchaseRequestParams builder, keeping the
 * builder's concrete type for chaining.
 */
@file:JvmName("PaymentParamsFactoryKt")

package com.ixtefen.sdk.android.payment.model

import android.os.Bundle
import com.ixtefen.sdk.android.payment.model.PaymentParamsFactory.KEY_EVENT_ID
import com.ixtefen.sdk.android.payment.model.PaymentParamsFactory.KEY_REGION
import com.ixtefen.sdk.android.payment.model.PaymentParamsFactory.KEY_ROLE_ID
import com.ixtefen.sdk.android.payment.model.PaymentParamsFactory.KEY_SERVER_ID
import com.ixtefen.sdk.android.payment.model.PaymentParamsFactory.KEY_TOPUP_LIMIT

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
