/*
 * Checks a purchase's game data and keeps one cached game-data record per item. preExecute marks
 * the transaction as payment step 1. execute then rejects data longer than 1024 characters and
 * saves a record if the item has none. Otherwise it looks up the item among all billing purchases.
 * A purchase that already exists fails with a pending-transaction error. If the cached record
 * names a different order, that record is cleared first.
 */
package com.ixtefen.sdk.android.payment

import com.android.billingclient.api.Purchase
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams

internal class ValidateGameDataProcessor(
    context: PurchaseContext,
) : PaymentProcessor(context) {
    override suspend fun preExecute() {
        context.transactionRecord.updatePaymentStep(
            context.transactionKey,
            1
        )
    }

    override suspend fun execute(params: PurchaseRequestParams): Result<String> {
        val cachedGameData = params.gameData
        // A null gameData counts as length 0, so only a string longer than 1024 characters fails,
        // and exactly 1024 passes.
        if ((cachedGameData?.length ?: 0) > 1024) {
            return Result.Failure(
                CommonError.INVALID_PARAMETERS withCauseMessage
                        "The length of the game data exceeds the limit."
            )
        }

        val cachedInAppResult = context.mediator.paymentCache.getGameDataRecord(params.itemId)
        if (cachedInAppResult == null) {
            // No game data record for this item yet, save it.
            context.mediator.paymentCache.saveGameData(
                params.itemId, params.gameData, context.transactionKey
            )
            return Result.SUCCESS
        }

        // Game data record exists, check for an existing purchase of the item.
        when (val queryPurchaseResult = queryPurchaseById(params.itemId)) {
            is Result.Failure -> return queryPurchaseResult
            is Result.Success -> {
                val existingPurchase = queryPurchaseResult.data
                // A null or blank cached order id becomes null, so a record without an order id is
                // never cleared below.
                val orderID = cachedInAppResult.orderId.takeIf { !it.isNullOrBlank() }

                if (existingPurchase != null) {
                    // For example, a cached order id of "A" and a purchase order id of "B" clear
                    // the record, while a matching "A" keeps it.
                    if (orderID != null && existingPurchase.orderId != orderID) {
                        // The cached record belongs to another order, drop it.
                        context.mediator.paymentCache.clearGameData(params.itemId)
                    }
                    // This fails whether or not the record was cleared, so any purchase still held
                    // for the item blocks a new one.
                    return Result.Failure(PaymentError.PENDING_TRANSACTION)
                }
            }
        }

        // No purchase of the item found, make sure game data saved
        context.mediator.paymentCache.saveGameData(
            params.itemId, params.gameData, context.transactionKey
        )
        return Result.SUCCESS
    }

    private suspend fun queryPurchaseById(itemId: String): Result<Purchase?> {
        val billingApi = context.billingApi
        val queryPurchaseResult =
            billingApi.queryAllPurchases()
        when (queryPurchaseResult) {
            is Result.Failure -> return queryPurchaseResult
            is Result.Success -> {
                // This merges every purchase list in the returned map and takes the first purchase
                // that lists the item, or null if there is none.
                val allPurchases = queryPurchaseResult.data.values.flatten()
                val purchaseById = allPurchases.firstOrNull { it.products.contains(itemId) }
                return Result.Success(purchaseById)
            }
        }
    }
}
