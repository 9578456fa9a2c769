/*
 * Purchase step 4: opens Play's purchase screen for the product found earlier, tagged with the
 * transaction key as obfuscated account id and "serverId#roleId" as obfuscated profile id, which
 * the commit reads back from the purchase.
 */
package com.ixtefen.sdk.android.payment

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams

internal class LaunchBillingFlowProcessor(context: PurchaseContext) : PaymentProcessor(context) {
    override suspend fun preExecute() {
        context.transactionRecord.updatePaymentStep(context.transactionKey, 4)
    }

    override suspend fun execute(params: PurchaseRequestParams): Result<String> {
        val product = context.productDetails
            ?: return Result.Failure(PaymentError.PRODUCT_NOT_FOUND.withCauseMessage("No product details to launch the billing flow."))
        return context.billingApi.launchBillingFlow(
            context.activity,
            product,
            obfuscatedAccountId = context.transactionKey,
            obfuscatedProfileId = "${params.serverId}#${params.roleId}",
        )
    }
}
