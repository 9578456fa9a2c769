/*
 * Payment step that looks up the requested item through the billing API and stores its details on
 * the shared PurchaseContext for later processors.
 */
package com.ixtefen.sdk.android.payment

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams

class QueryProductDetailsProcessor(context: PurchaseContext) : PaymentProcessor(context) {

    override suspend fun preExecute() {
        // Records step 2 for this transaction before the lookup runs.
        context.transactionRecord.updatePaymentStep(context.transactionKey, 2)
    }

    override suspend fun execute(params: PurchaseRequestParams): Result<String> {
        // fetch product details
        val products =
            when (val response = context.billingApi.queryProductDetails(listOf(params.itemId))) {
                is Result.Failure -> return response
                is Result.Success -> response.data
            }
        // The response is matched on productId; an empty or non-matching list yields
        // PRODUCT_NOT_FOUND.
        val product = products.firstOrNull { it.productId == params.itemId }
        if (product == null) return Result.Failure(PaymentError.PRODUCT_NOT_FOUND)
        // SaveBillingInfoProcessor reads this field and fails if it was never set.
        context.productDetails = product
        return Result.SUCCESS
    }
}
