/*
 * Contract for a suspending step that takes payment channels and returns them with localized
 * product prices, or a Failure.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.payment.model.PaymentChannel

interface ProductPriceLocalizer {
    suspend fun localizeProductPrice(
        activity: Activity,
        channels: List<PaymentChannel>,
    ): Result<List<PaymentChannel>>
}
