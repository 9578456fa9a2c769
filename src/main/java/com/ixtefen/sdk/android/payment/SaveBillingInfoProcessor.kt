/*
 * Payment step that stores billing data for the current transaction, using the product details on
 * PurchaseContext. It succeeds only after QueryProductDetailsProcessor has set those details.
 */
package com.ixtefen.sdk.android.payment

import com.android.billingclient.api.BillingClient
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.payment.model.OneTimeProduct
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams

class SaveBillingInfoProcessor(context: PurchaseContext) : PaymentProcessor(context) {

    override suspend fun execute(params: PurchaseRequestParams): Result<String> {
        // Missing details return PRODUCT_NOT_FOUND with a cause message attached instead of
        // throwing.
        val productDetails = context.productDetails
            ?: return Result.Failure(
                PaymentError.PRODUCT_NOT_FOUND.withCauseMessage(
                    "Cannot save billing info because skuDetail is missing."
                )
            )

        val sku = productDetails.productId
        val currency = productDetails.priceCurrencyCode
        val priceMicros = productDetails.priceAmountInMicros
        val region = params.region
        // Keyed by transaction key and stores SKU, currency, region, price in micros and IP
        // country.
        context.mediator.paymentCache.saveBillingInfoByTransactionKey(
            sku, context.transactionKey, currency, region, priceMicros, params.ipCountry
        )

        // A OneTimeProduct maps to "inapp", and every other product type maps to "subs".
        val productType = when (productDetails) {
            is OneTimeProduct -> BillingClient.ProductType.INAPP
            else -> BillingClient.ProductType.SUBS
        }
        context.mediator.paymentCache.saveProductType(sku, productType)
        return Result.SUCCESS
    }
}
