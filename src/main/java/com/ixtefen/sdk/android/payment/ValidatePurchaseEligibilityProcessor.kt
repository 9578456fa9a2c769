/*
 * Asks the payment backend whether the current account may buy the selected product in the
 * requested region. preExecute marks the transaction as payment step 3. execute needs
 * productDetails to be loaded already, because its price currency and micros go into the request.
 * A successful reply is wrapped as a PaymentEligibility and stored on the transaction record. An
 * ineligible reply becomes a failure that names the region, the currency and the backend's reason.
 */
package com.ixtefen.sdk.android.payment

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.AccountManagerInternal
import com.ixtefen.sdk.android.payment.api.CommonGopService
import com.ixtefen.sdk.android.payment.api.OverseasPaymentEligibilityRequestParams
import com.ixtefen.sdk.android.payment.model.PaymentEligibility
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams

class ValidatePurchaseEligibilityProcessor(
    context: PurchaseContext
) : PaymentProcessor(context) {

    override suspend fun preExecute() {
        context.mediator.transactionRecord.updatePaymentStep(
            context.transactionKey, 3
        )
    }

    override suspend fun execute(params: PurchaseRequestParams): Result<String> {
        // An empty region skips the check entirely, with no request and no eligibility stored on
        // the record.
        if (params.region.isEmpty()) {
            return Result.SUCCESS
        }
        val curProduct = context.productDetails
        if (curProduct == null) {
            return Result.Failure(
                PaymentError.PRODUCT_NOT_FOUND withCauseMessage "SkuDetail not available before eligibility check."
            )
        }
        // A failed request is returned unchanged as this processor's result.
        return when (val eligibilityResponse = CommonGopService.requestPurchaseEligibilityAsync(
            OverseasPaymentEligibilityRequestParams(
                context.token,
                uid = AccountManagerInternal.getGuestUIDIfLogin(),
                params,
                curProduct.priceCurrencyCode,
                curProduct.priceAmountInMicros,
                topupLimit = params.topupLimit,
                channelId = context.mediator.channelID,
                ipCountry = params.ipCountry
            )
        )) {
            is Result.Success -> {
                val response = eligibilityResponse.data
                val eligibilityResult =
                    PaymentEligibility(
                        response,
                        curProduct.priceCurrencyCode,
                        curProduct.priceAmountInMicros
                    )
                // Storing happens before the eligible check, so an ineligible reply is also kept
                // on the record, and a missing record is silently skipped.
                context.mediator.transactionRecord.getPurchaseTransactionRecord(context.transactionKey)
                    ?.let { record ->
                        record.paymentEligibility = eligibilityResult
                    }
                if (!response.eligible) {
                    return Result.Failure(
                        PaymentError.PAYMENT_NOT_ELIGIBLE withCauseMessage
                                "Payment not allowed in region: ${params.region}, currency: ${curProduct.priceCurrencyCode}, reason: ${response.reason}"
                    )
                }
                Result.SUCCESS
            }
            is Result.Failure -> eligibilityResponse
        }
    }
}
