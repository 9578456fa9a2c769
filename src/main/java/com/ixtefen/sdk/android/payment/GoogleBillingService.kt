/*
 * Runs Google Play purchases for the SDK from the billing callback through to the caller's result,
 * and localizes item prices from Play product details. Billing outcomes arrive on paymentListener.
 * Successful purchases go to processPurchases, which moves to an IO coroutine, matches each
 * purchase to the current account and the stored transaction, and calls consumePurchase.
 * consumePurchase resolves the server and role, commits the purchase through the mediator, then
 * consumes or acknowledges it. transactionRecord is the shared state that links a started purchase
 * to its callback, and each path ends by finishing the matching transaction. The billing client is
 * closed once the transaction count reaches zero.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.flatMapResults
import com.ixtefen.sdk.android.googleplay.utils.GooglePlayServiceChecker
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.getActiveToken
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.payment.api.response.CommitPaymentResponse
import com.ixtefen.sdk.android.payment.ext.pickPaymentChannelByPlatformId
import com.ixtefen.sdk.android.payment.model.ConsumptionFailure
import com.ixtefen.sdk.android.payment.model.Denomination
import com.ixtefen.sdk.android.payment.model.OneTimeProduct
import com.ixtefen.sdk.android.payment.model.PaymentChannel
import com.ixtefen.sdk.android.payment.model.Product
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.PurchasedItemInfo
import com.ixtefen.sdk.android.payment.model.ScanResult
import com.ixtefen.sdk.android.payment.model.SubscriptionProduct
import com.ixtefen.sdk.android.payment.model.TransactionInfo
import com.ixtefen.sdk.android.payment.storage.PendingPaymentCacheStorage
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A payment service for processing Google Play purchases.
 */
internal class GoogleBillingService(
    private val mediator: GooglePaymentMediator,
    private val transactionRecord: TransactionRecord,
) : BillingService, ProductPriceLocalizer {
    /**
     * Receives billing outcomes from the billing client. A successful purchase goes to
     * processPurchases, and every other outcome ends the waiting transaction with a mapped error
     * through callbackFailure.
     */
    private val paymentListener = object : GoogleBillingCallback {
        override fun onPaymentComplete(purchases: List<Purchase>?) {
            // A completion that carries no purchases has nothing to commit, so it is dropped and
            // no transaction is finished here.
            purchases ?: return
            processPurchases(purchases)
        }

        override fun onItemAlreadyOwned(purchases: List<Purchase>?) {
            // An already-owned item is reported to the caller as a pending transaction rather than
            // as a new failure kind.
            callbackFailure(purchases, PaymentError.PENDING_TRANSACTION)
        }

        override fun onUserCanceled(purchases: List<Purchase>?) {
            callbackFailure(purchases, CommonError.USER_CANCELLED)
        }

        override fun onUnknownError(result: BillingResult, purchases: List<Purchase>?) {
            // The billing response code is added to the cause message so that the generic unknown
            // error can still be traced to the Play result.
            callbackFailure(purchases, CommonError.UNKNOWN_ERROR.withCauseMessage("Google billing response code: ${result.responseCode}"))
        }
    }

    /**
     * Created on first use with paymentListener wired in. Every query, consume, acknowledge and
     * close in this class goes through this one instance.
     */
    private val billingApi: GoogleBillingAPI by lazy { GoogleBillingAPI.create(paymentListener) }

    /**
     * Stores a commit time for each purchaseToken, used to decide whether a pending purchase may
     * be committed again.
     */
    private val pendingPaymentCacheStorage: PendingPaymentCacheStorage by lazy { PendingPaymentCacheStorage() }

    companion object {
        /**
         * Passes the mediator's own transactionRecord, so the service and the mediator read and
         * finish the same transactions.
         */
        internal fun create(mediator: GooglePaymentMediator): GoogleBillingService =
            GoogleBillingService(mediator, mediator.transactionRecord)
    }

    suspend fun purchase(
        activity: Activity,
        transactionKey: String,
        token: AuthToken,
        params: PurchaseRequestParams
    ): Result<String> {
        // A new flow is built for each call and given the shared billingApi, whose billing results
        // are delivered to paymentListener.
        val paymentFlow = PaymentFlow.create(activity, transactionKey, mediator, token, params, billingApi)
        return paymentFlow.initiate()
    }

    override suspend fun scanPurchaseInventory(
        activity: Activity,
        authToken: AuthToken,
        serverId: Long,
        roleId: Long,
    ): Result<ScanResult> {
        // Returns early when Play services are unavailable, so the billing client is never queried
        // in that state.
        when (val serviceState = GooglePlayServiceChecker.getServiceState()) {
            is Result.Failure -> return serviceState
            else -> {}
        }

        // Once this query succeeds the scan itself always succeeds. Commit errors for individual
        // purchases are collected into the result instead of failing the call.
        return when (val purchasedItems = billingApi.queryAllPurchases()) {
            is Result.Failure -> return purchasedItems

            is Result.Success -> {
                val consumedItems = mutableListOf<PurchasedItemInfo>()
                val consumptionFailures = mutableListOf<ConsumptionFailure>()

                val purchases = mutableListOf<Purchase>()
                // queryAllPurchases groups purchases under keys. Only the values are kept, so
                // every owned purchase is handled the same way whatever its group.
                purchasedItems.data.forEach { (_, subPurchases) ->
                    purchases.addAll(subPurchases)
                }

                // Purchases run one after another. A purchase with no product id is skipped and
                // appears in neither list.
                purchases.forEach { purchase ->
                    val itemId = purchase.products.firstOrNull() ?: return@forEach

                    when (val consumed = consumePurchase(purchase)) {
                        is Result.Success -> consumedItems.add(PurchasedItemInfo(itemId, consumed.data))
                        is Result.Failure -> consumptionFailures.add(ConsumptionFailure(itemId, consumed.error))
                    }
                }

                // Example: three purchases, one with no product, one that commits and one that
                // fails, give one consumed item and one failure. Both lists are copied so the
                // returned result is not backed by the mutable lists.
                return Result.Success(ScanResult(consumedItems.toList(), consumptionFailures.toList()))
            }
        }
    }

    /**
     * With no purchases, the most recent transaction is failed. Otherwise the lazy sequence stops
     * at the first account id for which finishTransaction returns a record, so at most one
     * callback is notified.
     */
    private fun callbackFailure(purchases: List<Purchase>?, error: MSDKError) {
        if (purchases == null) {
            val latestTransaction = transactionRecord.latestTransaction()
            // If no transaction exists there is nobody to notify, so the error is dropped.
            val obfuscatedAccountId = latestTransaction?.key ?: return
            transactionRecord.finishTransaction(obfuscatedAccountId)?.notifyCallback(Result.Failure(error))
            return
        }

        val record = purchases
            .asSequence()
            .filter { it.getAccountId() != null }
            .mapNotNull { transactionRecord.finishTransaction(it.getAccountId()!!) }
            .firstOrNull()

        if (record == null) {
            Logger.i("callback billing failure, no record found")
            return
        }
        record.notifyCallback(Result.Failure(error))
    }

    /**
     * Processes purchases from the current payment flow session.
     *
     * @param purchases list of purchased items.
     */
    private fun processPurchases(purchases: List<Purchase>) {
        // Commits involve network calls, so the work runs on the IO dispatcher inside GlobalScope.
        // Caller notifications are switched back to the main thread below.
        GlobalScope.launch(MSDKDispatchers.IO) {
            // If the current account id cannot be computed, the purchases are left unprocessed and
            // no transaction is finished.
            val obfuscatedAccountId = when (val accountId = transactionRecord.generateObfuscatedAccountId()) {
                is Result.Success -> accountId.data
                is Result.Failure -> return@launch
            }

            // Prefers the record kept for the current account id and falls back to the latest
            // transaction. With neither, the batch is ignored.
            val record = transactionRecord.getPurchaseTransactionRecord(obfuscatedAccountId)
                ?: transactionRecord.latestTransaction() ?: return@launch

            // Each purchase takes one of three branches. A pending purchase committed too recently
            // is only reported as pending. A purchase that belongs to another account is never
            // committed. Any other purchase is committed and finalized. Only purchases that match
            // record.itemId notify the caller; the others are committed without notifying anyone.
            for (purchase in purchases) {
                // check if pending transaction needs to be committed.
                if (purchase.isPending() && !pendingPaymentCacheStorage.needCommitPending(purchase.purchaseToken)) {
                    Logger.i("The pending purchase $purchase is still in commit interval")
                    // Only the first product id of the purchase is compared with the record's
                    // item.
                    if (purchase.products.firstOrNull() == record.itemId) {
                        // The immediate main dispatcher runs inline when already on the main
                        // thread, so the record is notified before the loop continues.
                        withContext(Dispatchers.Main.immediate) {
                            processPendingRecord(record)
                        }
                    }
                } else if (purchase.getAccountId() != obfuscatedAccountId) {
                    Logger.i("Current account id doesn't match the purchase: ${purchase.orderId}")

                    // Unlike the other branches, this check matches the record's item against any
                    // product in the purchase, not just the first one.
                    if (purchase.products.contains(record.itemId)) {
                        withContext(Dispatchers.Main.immediate) {
                            processMismatchedRecord(record)
                        }
                    }
                } else {
                    // Steps 5, 6 and 7 are recorded in rising order across this branch and
                    // consumePurchase, marking how far the purchase got.
                    transactionRecord.updatePaymentStep(purchase.getAccountId(), 5)
                    // Must run before consumePurchase, because obtainGameData only returns game
                    // data whose stored order id is empty or equal to this purchase's order id.
                    updateGameDataRecordOrderId(purchase)
                    // The commit happens even when the purchase does not match the record, so
                    // other purchases in the same batch are still delivered.
                    val commitRst = consumePurchase(purchase)

                    if (record.itemId == purchase.products.firstOrNull()) {
                        withContext(Dispatchers.Main.immediate) {
                            processConsumedResult(commitRst, purchase.quantity, record)
                        }
                    }
                }
            }

            // after purchase finished, clear all data.
            transactionRecord.finishTransaction(obfuscatedAccountId)
        }
    }

    /**
     * Binds the purchase's order id to the game data stored for its product. Nothing is written
     * when either value is missing or empty.
     */
    private fun updateGameDataRecordOrderId(purchase: Purchase) {
        val itemId = purchase.products.firstOrNull() ?: ""
        val orderId = purchase.orderId ?: ""
        if (itemId.isNotEmpty() && orderId.isNotEmpty()) {
            mediator.paymentCache.updateGameData(itemId, orderId)
        }
    }

    /**
     * To consume the purchase.
     *
     * @param purchase purchase data fetched from Google Play Store.
     * @return result of commit payment response.
     */
    private suspend fun consumePurchase(purchase: Purchase): Result<CommitPaymentResponse> {
        // The checks run in order and the first one that fails is returned. No server call is made
        // until a token, account id, profile id, server, role and product id are all present.
        val accessToken = getActiveToken() ?: return Result.Failure(LoginError.INVALID_TOKEN)

        val accountId = purchase.getAccountId()
        if (accountId == null) {
            return PaymentError.INVALID_ACCOUNT_IDENTIFIER
                .withCauseMessage("The purchase order does not belong to any account.")
                .let { Result.Failure(it) }
        }

        val profileId = purchase.getProfileId()
        if (profileId == null) {
            return PaymentError.INVALID_ACCOUNT_IDENTIFIER
                .withCauseMessage("The purchase order does not have profileId")
                .let { Result.Failure(it) }
        }

        // For example, profileId "1001#2002" yields serverId "1001" and roleId "2002". The account
        // id must also equal the current user's id, or the commit is refused.
        val (serverId, roleId) = findLastUserServerIdAndRoleId(accountId, profileId).let {
            when (it) {
                is Result.Success -> it.data
                is Result.Failure -> return Result.Failure(it.error)
            }
        }

        val productId = purchase.products.firstOrNull()
        if (productId == null) {
            return PaymentError.PRODUCT_SKU_NOT_FOUND
                .withCauseMessage(purchase.orderId)
                .let { Result.Failure(it) }
        }

        // Currency, region, price and ipCountry sent with the commit come from the payment cache,
        // looked up by account id and product id.
        val billingInfo = mediator.paymentCache.getBillingInfoByTransactionKey(accountId, productId)

        transactionRecord.updatePaymentStep(purchase.getAccountId(), 6)

        // If the commit fails, the method returns before clearGameData, so the game data stays
        // cached for a later attempt.
        val commitPayment = mediator.commitPaymentInfo(
            token = accessToken,
            serverId = serverId,
            roleId = roleId,
            purchase = purchase,
            currency = billingInfo.currency,
            region = billingInfo.region,
            priceAmountMicro = billingInfo.priceAmountMicro,
            gameData = obtainGameData(purchase, productId),
            ipCountry = billingInfo.ipCountry,
        ).let {
            when (it) {
                is Result.Success -> it.data
                is Result.Failure -> return Result.Failure(it.error)
            }
        }

        // clear gameData record if commit payment info return a succeed.
        mediator.paymentCache.clearGameData(productId)

        // Only the server codes named here are given meaning. Any other code passes through to the
        // final mapping unchanged.
        val isPending = commitPayment.code == 3
        val isNormal = commitPayment.code == 0
        val isPurchased = purchase.purchaseState == Purchase.PurchaseState.PURCHASED
        Logger.d("after doCommit, isPurchased = $isPurchased, isNormal = $isNormal, isPending = $isPending, rstCode = ${commitPayment.code}")

        // Only a normal code on a purchase in the PURCHASED state is finalized, and a failed
        // consume or acknowledge replaces the commit's success. A pending code records the commit
        // time, which lets processPurchases skip re-committing during the interval.
        when {
            isNormal && isPurchased -> {
                transactionRecord.updatePaymentStep(purchase.getAccountId(), 7)
                val consumeResult = finalizeOrder(purchase, productId)
                if (consumeResult is Result.Failure) {
                    return Result.Failure(consumeResult.error)
                }
            }

            isPending -> {
                pendingPaymentCacheStorage.updatePendingCommitTime(purchase.purchaseToken)
            }

            else -> {}
        }

        // Order matters: a purchase still pending in Play is reported as pending even when the
        // server returned a normal code, and such a purchase was not finalized above.
        return when {
            purchase.isPending() ->
                Result.Failure(PaymentError.PENDING_TRANSACTION)

            isPending ->
                Result.Failure(PaymentError.Platform.GOOGLE_BILLING_PENDING_TRANSACTION)

            commitPayment.code == 3001 ->
                Result.Failure(PaymentError.SUBSCRIPTION_BINDING_FAILED)

            else -> Result.Success(commitPayment)
        }
    }

    /**
     * Example: a record whose orderId is empty, or equal to the purchase's order id, yields its
     * gameData. A record bound to a different order yields null, so data is never sent with the
     * wrong order.
     */
    private fun obtainGameData(purchase: Purchase, productId: String): String? {
        val gameDataRecord = mediator.paymentCache.getGameDataRecord(productId) ?: return null

        val orderId = gameDataRecord.orderId
        return if (orderId.isNullOrEmpty() || orderId == purchase.orderId) {
            gameDataRecord.gameData
        } else {
            null
        }
    }

    /**
     * Grant a virtual item to the user by consuming the purchase obtained from Google Play Store.
     *
     * @param purchase purchase data fetched from Google Play Store.
     * @param productId product ID for(Google BillingClient).
     * @return result of consumption or acknowledgement request.
     */
    private suspend fun finalizeOrder(purchase: Purchase, productId: String): Result<String> =
        withContext(Dispatchers.Main) {
            // If the product type cannot be determined, the method fails before any consume or
            // acknowledge, so the purchase stays unfinalized.
            val isSubscription = when (val result = isSubscription(productId)) {
                is Result.Success -> result.data
                is Result.Failure -> return@withContext Result.Failure(result.error)
            }

            // Subscriptions are acknowledged and one-time products are consumed. Consuming lets an
            // in-app product be bought again.
            return@withContext if (isSubscription) {
                billingApi.acknowledge(purchase)
            } else {
                billingApi.consume(purchase)
            }
        }

    /**
     * Find a server ID and role ID of the last user who played the game.
     *
     * @return result holding the server ID and role ID in string.
     */
    private suspend fun findLastUserServerIdAndRoleId(accountId: String, profileId: String): Result<LastUserInfo> {
        // When both ids are non-empty, server and role come from profileId. Empty ids fall back to
        // the last user info kept by transactionRecord.
        val (serverId, roleId) = if (accountId.isNotEmpty() && profileId.isNotEmpty()) {
            val uid = when (val uid = transactionRecord.generateObfuscatedAccountId()) {
                is Result.Success -> uid.data
                is Result.Failure -> {
                    return PaymentError.INVALID_ACCOUNT_IDENTIFIER
                        .withCauseMessage("calculate account id failed")
                        .let { Result.Failure(it) }
                }
            }

            if (accountId != uid) {
                return PaymentError.INVALID_ACCOUNT_IDENTIFIER
                    .withCauseMessage("account id is not match")
                    .let { Result.Failure(it) }
            }

            // Example: "1#2#3" has three parts and fails here. "1001#" splits into two parts,
            // passes this check and is rejected by the emptiness check below.
            val (serverIdOut, roleIdOut) = profileId.split("#").also { profileIdSet ->
                if (profileIdSet.size != 2) {
                    return PaymentError.INVALID_ACCOUNT_IDENTIFIER
                        .withCauseMessage("Invalid profileId format")
                        .let { Result.Failure(it) }
                }
            }
            serverIdOut to roleIdOut
        } else {
            val lastUserInfo = transactionRecord.getLastUserInfo()
            lastUserInfo.serverId to lastUserInfo.roleId
        }

        // This check covers both branches, including a last-user record with a blank server or
        // role.
        if (serverId.isEmpty() || roleId.isEmpty()) {
            return PaymentError.INVALID_ACCOUNT_IDENTIFIER
                .withCauseMessage("Encountered invalid profileId content: serverId: $serverId, roleId:$roleId")
                .let { Result.Failure(it) }
        }

        return Result.Success(LastUserInfo(serverId, roleId))
    }

    /**
     * Carries the server id and role id as strings, exactly as taken from the profileId or the
     * last user record.
     */
    private data class LastUserInfo(val serverId: String, val roleId: String)

    private suspend fun isSubscription(productId: String): Result<Boolean> {
        /**
         * A cached product type avoids a network query. An empty string means no type is cached.
         */
        val productType = mediator.paymentCache.getProductType(productId)
        if (productType.isNotEmpty()) {
            return Result.Success(productType == BillingClient.ProductType.SUBS)
        }

        val products = listOf(productId)
        /**
         * Only subscription details are queried, so a successful result that lacks this id means
         * the product is treated as in-app.
         */
        return when (val subProducts = billingApi.queryProductDetailsWithType(BillingClient.ProductType.SUBS, products)) {
            is Result.Success -> {
                val inSub = subProducts.data.firstOrNull { it.productId == productId } != null
                Result.Success(inSub)
            }

            is Result.Failure -> {
                // Any other query error is passed to finalizeOrder, which then stops without
                // finalizing.
                if (subProducts.error.code == PaymentError.PRODUCT_NOT_FOUND.code) {
                    // a product missing from the subscriptions is not a subscription.
                    Result.Success(false)
                } else {
                    Result.Failure(subProducts.error)
                }
            }
        }
    }

    /**
     * Keys the details by productId for lookup by item id. If an id appears twice, associateBy
     * keeps the last entry.
     */
    private suspend fun queryProductPrice(type: String, products: List<String>): Result<Map<String, Product>> =
        when (val productsResult = billingApi.queryProductDetailsWithType(type, products)) {
            is Result.Success ->
                productsResult.data.associateBy { it.productId }
                    .let { Result.Success(it) }

            is Result.Failure -> Result.Failure(productsResult.error)
        }

    /**
     * Localizes the item prices (in market currency) of the Google payment channel among [channels].
     * @return a failure when Google Play services are unavailable, no Google channel is found,
     * or no price information could be obtained.
     */
    override suspend fun localizeProductPrice(activity: Activity, channels: List<PaymentChannel>): Result<List<PaymentChannel>> {
        when (val serviceState = GooglePlayServiceChecker.getServiceState()) {
            is Result.Failure -> return serviceState
            else -> {}
        }

        // The result holds only the Google channel with updated items. Any other channels in the
        // input are left out of it.
        val googlePaymentChannel = when (val googleChannel = channels.pickPaymentChannelByPlatformId(mediator.channelID)) {
            is Result.Success -> googleChannel.data
            is Result.Failure -> return Result.Failure(googleChannel.error)
        }

        return updateProductPrice(googlePaymentChannel)
    }

    /**
     * Localizes a bare list of denominations without needing a channel. It fails early when Play
     * services are unavailable.
     */
    suspend fun localizeDenominationPrice(denominations: List<Denomination>): Result<List<Denomination>> {
        when (val serviceState = GooglePlayServiceChecker.getServiceState()) {
            is Result.Failure -> return serviceState
            else -> {}
        }

        return updateProductPrice(denominations)
    }

    /**
     * Update PaymentChannel product information(Price, currency code, price amount micros...etc.)
     */
    private suspend fun updateProductPrice(paymentChannel: PaymentChannel): Result<List<PaymentChannel>> =
        when (val updatedItems = updateProductPrice(paymentChannel.items)) {
            is Result.Success ->
                paymentChannel.copy(items = updatedItems.data)
                    .let { Result.Success(listOf(it)) }

            is Result.Failure -> Result.Failure(updatedItems.error)
        }

    /**
     * Items are split by isSubscription because Play details are queried per product type. The
     * output lists in-app items first, so [subA, inB] comes back as [inB, subA].
     */
    private suspend fun updateProductPrice(denominations: List<Denomination>): Result<List<Denomination>> {
        val subscriptionProducts = mutableListOf<Denomination>()
        val inAppProducts = mutableListOf<Denomination>()
        denominations.forEach { denomination ->
            if (denomination.isSubscription) {
                subscriptionProducts.add(denomination)
            } else {
                inAppProducts.add(denomination)
            }
        }

        return coroutineScope {
            // Both product types are queried concurrently on the IO dispatcher, and the two
            // results are merged by flatMapResults.
            awaitAll(
                async(MSDKDispatchers.IO) { updateItemPrice(BillingClient.ProductType.INAPP, inAppProducts) },
                async(MSDKDispatchers.IO) { updateItemPrice(BillingClient.ProductType.SUBS, subscriptionProducts) },
            ).flatMapResults { itemsList ->
                val updatedItems = mutableListOf<Denomination>()
                itemsList.forEach {
                    updatedItems.addAll((it as Result.Success).data)
                }

                // Empty when the input was empty or no item was found in Play. For example, an
                // empty denominations list ends in PRODUCT_SKU_NOT_FOUND.
                if (updatedItems.isEmpty()) {
                    return@flatMapResults PaymentError.PRODUCT_SKU_NOT_FOUND
                        .withCauseMessage("During product price localization")
                        .let { Result.Failure(it) }
                }

                return@flatMapResults Result.Success(updatedItems)
            }
        }
    }

    private suspend fun updateItemPrice(productType: String, items: List<Denomination>): Result<List<Denomination>> {
        // An empty group returns at once, so no query is sent for a product type with no items.
        if (items.isEmpty()) return Result.Success(emptyList())

        val ids = items.map { it.itemId }

        return when (val products = queryProductPrice(productType, ids)) {
            is Result.Success -> {
                // Items that are missing from the Play results are dropped. Subscriptions take
                // their price, currency and micros from the product's standardOffer.
                val updatedItems = items.mapNotNull { currentItem ->
                    when (val product = products.data[currentItem.itemId]) {
                        is OneTimeProduct -> currentItem.copy(
                            price = product.price,
                            priceCurrencyCode = product.currencyCode,
                            microPrice = product.priceAmountMicros
                        )

                        is SubscriptionProduct -> product.standardOffer.let { standardOffer ->
                            currentItem.copy(
                                price = standardOffer.price,
                                priceCurrencyCode = standardOffer.currencyCode,
                                microPrice = standardOffer.priceAmountMicros
                            )
                        }

                        null -> null
                    }
                }
                Result.Success(updatedItems)
            }

            is Result.Failure -> Result.Failure(products.error)
        }
    }

    /**
     * The billing client is closed only when the reported transaction count reaches zero.
     */
    override fun onTransactionFinish(transactionCount: Int) {
        if (transactionCount == 0) {
            billingApi.close()
        }
    }

    /**
     * Delegates to the billing client, which supplies the country code.
     */
    override suspend fun getCountryCode(): Result<String> {
        return billingApi.getCountryCode()
    }

    /**
     * The purchase is pending in Play and was committed a short while ago: the caller is told so.
     */
    private fun processPendingRecord(record: TransactionRecord.Record) {
        record.notifyCallback(Result.Failure(PaymentError.PENDING_TRANSACTION))
    }

    /**
     * The purchase was made by another account than the one logged in: it is not committed.
     */
    private fun processMismatchedRecord(record: TransactionRecord.Record) {
        record.notifyCallback(
            Result.Failure(PaymentError.INVALID_ACCOUNT_IDENTIFIER.withCauseMessage("account id is not match"))
        )
    }

    /**
     * A committed (and consumed or acknowledged) purchase becomes the caller's TransactionInfo.
     */
    private fun processConsumedResult(commitResult: Result<CommitPaymentResponse>, quantity: Int, record: TransactionRecord.Record) {
        when (commitResult) {
            is Result.Success -> record.notifyCallback(Result.Success(TransactionInfo(quantity, commitResult.data)))
            is Result.Failure -> record.notifyCallback(commitResult)
        }
    }
}
