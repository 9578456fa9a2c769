/*
 * The result of an inventory scan: the owned purchases committed again (with the server's reply)
 * and those that failed (with their error).
 */
package com.ixtefen.sdk.android.payment.model

import androidx.annotation.Keep
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.payment.api.response.CommitPaymentResponse

@Keep
class ScanResult(
    val consumed: List<PurchasedItemInfo>,
    val failures: List<ConsumptionFailure>,
)

@Keep
class PurchasedItemInfo(
    val itemId: String,
    val commitResponse: CommitPaymentResponse,
)

@Keep
class ConsumptionFailure(
    val itemId: String,
    val error: MSDKError,
)
