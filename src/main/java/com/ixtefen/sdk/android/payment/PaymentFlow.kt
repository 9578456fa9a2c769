/*
 * Runs one purchase as a fixed sequence of processors that share the PurchaseContext built in
 * create. Each processor gets preExecute, then execute with the request params, then postExecute.
 * The first Failure stops the run, and any exception but a cancellation, which is rethrown,
 * becomes an UNKNOWN_ERROR failure. After either kind of failure or a cancellation, the item's
 * cached game data is cleared through the mediator's paymentCache.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import kotlinx.coroutines.CancellationException

/**
 * Orchestrates payment processing through a sequential chain of processors.
 */
internal class PaymentFlow(
    private val context: PurchaseContext
) {

    /**
     * Builds the processor chain in execution order.
     */
    private fun buildProcessors(context: PurchaseContext): List<PaymentProcessor> {
        // A processor runs only after every earlier one returned a non-failure result, so it can
        // rely on the processors listed before it having passed.
        return listOf(
            CheckGooglePlayServiceProcessor(context),
            ValidateGameDataProcessor(context),
            QueryProductDetailsProcessor(context),
            ValidatePurchaseEligibilityProcessor(context),
            LaunchBillingFlowProcessor(context),
            SaveBillingInfoProcessor(context)
        )
    }

    /**
     * Starts the payment flow by executing all processors in sequence.
     *
     * Stops after the first processor that returns a failure result.
     * Clears the cached game data of the item if execution fails or an exception is thrown,
     * ensuring that subsequent attempts start from a clean state.
     */
    suspend fun initiate(): Result<String> {
        try {
            for (processor in buildProcessors(context)) {
                // postExecute still runs when execute returns a Failure, but it is skipped when
                // execute throws.
                processor.preExecute()

                val result = processor.execute(context.params)

                processor.postExecute()

                if (result is Result.Failure) {
                    context.mediator.paymentCache.clearGameData(context.params.itemId)
                    return result
                }
            }

            // Reached only when no processor failed. The individual processor results are
            // discarded in favour of Result.SUCCESS.
            return Result.SUCCESS

        } catch (e: Exception) {
            context.mediator.paymentCache.clearGameData(context.params.itemId)
            if (e is CancellationException) throw e
            return Result.Failure(
                CommonError.UNKNOWN_ERROR.withCauseMessage(e.message)
            )
        }
    }

    companion object {
        /**
         * Creates a PaymentFlow instance.
         */
        fun create(
            activity: Activity,
            transactionKey: String,
            mediator: PaymentMediator,
            token: AuthToken,
            params: PurchaseRequestParams,
            billingApi: GoogleBillingAPI
        ): PaymentFlow {
            // The context receives the mediator's own transactionRecord, so every processor shares
            // that instance with the mediator.
            return PaymentFlow(
                PurchaseContext(
                    activity,
                    transactionKey,
                    mediator,
                    token,
                    params,
                    billingApi,
                    mediator.transactionRecord
                )
            )
        }
    }
}
