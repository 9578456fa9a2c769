/*
 * Purchase step that stops the flow when Google Play services are unavailable.
 */
package com.ixtefen.sdk.android.payment

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.googleplay.utils.GooglePlayServiceChecker
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams

internal class CheckGooglePlayServiceProcessor(context: PurchaseContext) : PaymentProcessor(context) {
    override suspend fun execute(params: PurchaseRequestParams): Result<String> =
        GooglePlayServiceChecker.getServiceState()
}
