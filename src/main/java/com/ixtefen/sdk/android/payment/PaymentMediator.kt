/*
 * Coordinates in-app payment requests made from an Activity. Each public entry point launches a
 * coroutine on the activity's lifecycle scope, obtains the active login token, calls a payment
 * service or processor, and returns a Result through a callback. Purchases go through a shared
 * transaction record: a transaction is begun before the subclass's purchase flow runs, and it is
 * finished here if that flow fails. Network work mostly runs on the IO dispatcher, and callbacks
 * are switched back to the main thread. Event purchases first initialise the event, store its
 * transaction id in the params, then chain into purchase.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.login.activeToken
import com.ixtefen.sdk.android.login.obtainActiveToken
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.LocaleRegion
import com.ixtefen.sdk.android.payment.api.CommonGopService
import com.ixtefen.sdk.android.payment.api.response.EventInitResponse
import com.ixtefen.sdk.android.payment.internal.PaymentGopProcessor
import com.ixtefen.sdk.android.payment.model.AppItem
import com.ixtefen.sdk.android.payment.model.EventInitResult
import com.ixtefen.sdk.android.payment.model.LaunchPurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.LessIsMoreEvent
import com.ixtefen.sdk.android.payment.model.PaymentChannel
import com.ixtefen.sdk.android.payment.model.PaymentExtraInfo
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.RebateOptionItem
import com.ixtefen.sdk.android.payment.model.RedeemInfo
import com.ixtefen.sdk.android.payment.model.ScanResult
import com.ixtefen.sdk.android.payment.model.TransactionInfo
import com.ixtefen.sdk.android.payment.storage.PaymentCache
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The internal constructor means only code in this module can subclass it; subclasses supply the
 * billing service and the store-specific purchase flow.
 */
abstract class PaymentMediator internal constructor() : PaymentMediatorAPI {

    /**
     * Created on first use and bound to this mediator. It holds the pending purchase transactions,
     * and its size is reported to the billing service in onTransactionFinish.
     */
    internal val transactionRecord by lazy { TransactionRecord.create(this) }

    /**
     * Always returns the PaymentCache object itself, so every mediator shares one cache.
     */
    internal val paymentCache: PaymentCache
        get() = PaymentCache

    /**
     * Used here for inventory scans, country lookup and transaction-finish notifications.
     */
    internal abstract val billingService: BillingService

    /**
     * Runs only after purchase has begun a transaction and received its key. A Failure result
     * makes purchase cancel the event and finish the transaction; any other result ends purchase
     * with no further work in this class.
     */
    protected abstract suspend fun launchPurchaseFlow(
        activity: Activity,
        transactionKey: String,
        token: AuthToken,
        params: LaunchPurchaseRequestParams
    ): Result<String>

    private suspend fun updateRebateItems(
        token: AuthToken,
        params: PaymentInfoRequestParams,
        channels: List<PaymentChannel>
    ): Result<List<PaymentChannel>> {
        val serverId = params.serverId
        val roleId = params.roleId
        val locale = params.locale

        // Gathers rebate card ids from every item of every channel, skipping zero, which marks an
        // item with no rebate card. For example, items with ids 0, 12 and 12 give ["12", "12"],
        // since duplicates are kept.
        val rebateIds = channels.asSequence()
            .flatMap { it.items.asSequence() }
            .filter { it.rebateCardId != 0L }
            .map { it.rebateCardId.toString() }
            .toList()
        // With no rebate cards, the channels are returned as-is and no request is made.
        if (rebateIds.isEmpty()) return Result.Success(channels)

        val rebateOptionItemsResult = CommonGopService.getRebateOptionsAsync(
            token,
            serverId,
            roleId,
            locale,
            rebateIds
        )
        return when (rebateOptionItemsResult) {
            is Result.Success -> {
                // Options are indexed by id, so a repeated id keeps the last option. An item whose
                // rebate card id finds an option gets that option's name; every other item and
                // channel field is copied unchanged.
                val rebateIdToOption = rebateOptionItemsResult.data.associateBy { it.id }
                // update name
                val newChannels = channels.map { channel ->
                    channel.copy(items = channel.items.map { item ->
                        val rebate = rebateIdToOption[item.rebateCardId]
                        if (rebate != null) item.copy(name = rebate.info.name) else item
                    })
                }
                Result.Success(newChannels)
            }

            is Result.Failure -> rebateOptionItemsResult
        }
    }

    override fun purchase(
        activity: Activity,
        params: LaunchPurchaseRequestParams,
        callback: (Result<TransactionInfo>, PaymentExtraInfo) -> Unit
    ) {
        // Main.immediate runs the checks below without a dispatch when already on the main thread,
        // so bad input can be reported before purchase returns.
        activity.lifecycleScope.launch(Dispatchers.Main.immediate) {
            if (params.itemId.isEmpty()) {
                callback(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage("itemId is empty")), PaymentExtraInfo.default())
                return@launch
            }
            // Reads the current token directly instead of calling obtainActiveToken, so a missing
            // token fails at once with INVALID_TOKEN.
            val token = activeToken
            if (token == null) {
                callback(Result.Failure(LoginError.INVALID_TOKEN), PaymentExtraInfo.default())
                return@launch
            }

            // Stores the latest server and role before the transaction begins, matching what
            // scanPurchaseInventory does.
            transactionRecord.updateLastUserInfo(params.serverId, params.roleId)

            // set the transaction
            val result = transactionRecord.beginPurchaseTransaction(
                activity,
                params.serverId,
                params.roleId,
                params.itemId,
                callback,
            )
            // The callback was handed to the record; when beginning fails, it is called here
            // directly with default extra info.
            if (result is Result.Failure) {
                callback(result, PaymentExtraInfo.default())
                return@launch
            }
            val transactionKey = (result as Result.Success).data

            val launchResult = launchPurchaseFlow(activity, transactionKey, token, params)
            // Only a failure is handled in this method.
            if (launchResult !is Result.Failure) return@launch

            // on failure, cancel the event transaction if needed and finish the pending transaction
            PaymentGopProcessor.cancelEventIfNecessary(token, params, launchResult.error, this@PaymentMediator)
            // A null result means no pending transaction was found for this key, so no callback is
            // sent from here.
            val pendingTransaction = transactionRecord.finishTransaction(transactionKey)
            pendingTransaction?.notifyCallback(launchResult)
        }
    }

    override fun purchase(
        activity: Activity,
        params: LaunchPurchaseRequestParams,
    ) {
    }

    override fun scanPurchaseInventory(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        callback: Callback<ScanResult>
    ) {
        // A token failure becomes the scan's result, so the callback always gets exactly one
        // Result.
        activity.lifecycleScope.launch(MSDKDispatchers.IO) {
            val result = when (val tokenResult = obtainActiveToken()) {
                is Result.Failure -> tokenResult
                is Result.Success -> {
                    val token = tokenResult.data
                    transactionRecord.updateLastUserInfo(serverId, roleId)
                    billingService.scanPurchaseInventory(activity, token, serverId, roleId)
                }
            }

            withContext(Dispatchers.Main) {
                // Runs whether the scan succeeded or not, and before the caller is told.
                onTransactionFinish()
                callback.onResult(result)
            }
        }
    }

    override fun loadEventConfigs(
        activity: Activity,
        region: String,
        activeOnly: Boolean,
        callback: Callback<List<LessIsMoreEvent>>
    ) {
        activity.lifecycleScope.launch(MSDKDispatchers.IO) {
            val result = when (val tokenResult = obtainActiveToken()) {
                is Result.Failure -> tokenResult
                is Result.Success -> {
                    // The token only gates this call and is not passed on; the region is
                    // normalised before configs are loaded.
                    val regionCode = LocaleRegion.normalizedRegion(region)
                    PaymentGopProcessor.loadEventConfigs(regionCode, activeOnly)
                }
            }

            withContext(Dispatchers.Main) {
                callback.onResult(result)
            }
        }
    }

    override fun getRebateOptions(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        locale: Locale,
        rebateIds: List<String>,
        callback: Callback<List<RebateOptionItem>>
    ) {
        activity.lifecycleScope.launch(MSDKDispatchers.IO) {
            val result = when (val tokenResult = obtainActiveToken()) {
                is Result.Failure -> tokenResult
                is Result.Success -> {
                    // Rebate ids are forwarded exactly as the caller gave them, with no zero
                    // filtering as in updateRebateItems.
                    CommonGopService.getRebateOptionsAsync(
                        tokenResult.data,
                        serverId,
                        roleId,
                        locale,
                        rebateIds
                    )
                }
            }

            withContext(Dispatchers.Main) {
                callback.onResult(result)
            }
        }
    }

    override fun payEventInit(
        activity: Activity,
        params: LaunchPurchaseRequestParams,
        initCallback: Callback<EventInitResult>,
        purchaseCallback: ((Result<TransactionInfo>, PaymentExtraInfo) -> Unit)?
    ) {
        eventInit(activity, params, initCallback, purchaseCallback)
    }

    private fun eventInit(
        activity: Activity,
        params: LaunchPurchaseRequestParams,
        initCallback: Callback<EventInitResult>,
        purchaseCallback: ((Result<TransactionInfo>, PaymentExtraInfo) -> Unit)?
    ) {
        // Validation order matters: a missing itemId is reported before a missing eventId, and
        // only one error is sent.
        activity.lifecycleScope.launch(Dispatchers.Main.immediate) {
            if (params.itemId.isEmpty()) {
                initCallback.onResult(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage("itemId is empty")))
                return@launch
            }

            if (params.eventId.isEmpty()) {
                initCallback.onResult(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage("eventId is empty")))
                return@launch
            }

            val result = when (val tokenResult = obtainActiveToken()) {
                is Result.Failure -> tokenResult
                is Result.Success -> {
                    // Only the network call moves to IO; the surrounding coroutine stays on the
                    // main thread, so the callbacks below run there.
                    withContext(MSDKDispatchers.IO) {
                        CommonGopService.payEventInitAsync(tokenResult.data, params, channelID)
                    }
                }
            }

            if (result is Result.Failure) {
                initCallback.onResult(result)
                return@launch
            }
            val response = (result as Result.Success<EventInitResponse>).data
            // The init callback gets its success before the purchase starts, so a later purchase
            // failure is reported only through the purchase path.
            initCallback.onResult(Result.Success(EventInitResult(response)))

            // Changes the caller's params object in place, so the purchase below carries this
            // event transaction id. It is also the params object that cancelEventIfNecessary
            // receives if the launch fails.
            params.eventTxnId = response.eventTransactionId

            // can immediately purchase game item with event_txn_id
            if (purchaseCallback != null)
                // Without a purchase callback, the two-argument overload is used.
                purchase(activity, params, purchaseCallback)
            else
                purchase(activity, params)
        }
    }

    override fun redeem(activity: Activity, rebateCardId: Long?, serverId: Long, roleId: Long, callback: Callback<RedeemInfo>) {
        // Server and role ids are sent as strings; a null rebateCardId is passed through
        // unchanged.
        activity.lifecycleScope.launch(MSDKDispatchers.IO) {
            val result = when (val tokenResult = obtainActiveToken()) {
                is Result.Failure -> tokenResult
                is Result.Success -> when (val redeemResult = PaymentGopProcessor.redeem(tokenResult.data, serverId.toString(), roleId.toString(), rebateCardId)) {
                    is Result.Success -> Result.Success(RedeemInfo(redeemResult.data))
                    is Result.Failure -> redeemResult
                }
            }

            withContext(Dispatchers.Main) {
                callback.onResult(result)
            }
        }
    }

    override fun getAppItems(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        locale: Locale,
        itemIds: List<String>,
        callback: Callback<List<AppItem>>
    ) {
        // Stays on the main dispatcher throughout, so the callback needs no context switch.
        activity.lifecycleScope.launch(Dispatchers.Main) {
            val result = when (val tokenResult = obtainActiveToken()) {
                is Result.Failure -> tokenResult
                is Result.Success -> CommonGopService.getAppItemsAsync(tokenResult.data, serverId, roleId, locale, itemIds)
            }

            callback.onResult(result)
        }
    }

    fun onTransactionFinish() {
        // Reports how many transactions the record still holds, including after a scan.
        billingService.onTransactionFinish(transactionRecord.getSize())
    }

    override fun getCountryCode(activity: Activity, callback: Callback<String>) {
        // Launched with the scope's own context; the billing service's Result reaches the callback
        // unchanged.
        activity.lifecycleScope.launch {
            val result = billingService.getCountryCode()
            callback.onResult(result)
        }
    }
}
