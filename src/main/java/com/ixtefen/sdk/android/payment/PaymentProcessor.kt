/*
 * One step of a purchase flow: preExecute, execute with the request params, postExecute, all on
 * the PurchaseContext the flow's steps share.
 */
package com.ixtefen.sdk.android.payment

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams

abstract class PaymentProcessor(protected val context: PurchaseContext) {
    open suspend fun preExecute() {}

    abstract suspend fun execute(params: PurchaseRequestParams): Result<String>

    open suspend fun postExecute() {}
}
