/*
 * Implements a payment mediator for a fixed test channel on top of UnsupportedPaymentMediator,
 * overriding rebate lookup, event initialization, purchase and inventory scan. Each flow launches
 * a coroutine in the activity's lifecycle scope, first obtains the active auth token, and chains
 * Result values so the first Failure passes straight through to the caller. A purchase runs from
 * token, to an optional eligibility check, to DummyPaymentAPI.commit, to TransactionInfo.
 * payEventInit writes the returned event transaction id onto the shared params object before it
 * starts a purchase, so the purchase carries that id.
 */
package com.ixtefen.sdk.android.payment.dummy

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.AccountManagerInternal
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.obtainActiveToken
import com.ixtefen.sdk.android.payment.PaymentError
import com.ixtefen.sdk.android.payment.PaymentEventBus
import com.ixtefen.sdk.android.payment.api.CNPaymentEligibilityRequestParams
import com.ixtefen.sdk.android.payment.api.CommonGopService
import com.ixtefen.sdk.android.payment.api.response.CommitPaymentResponse
import com.ixtefen.sdk.android.payment.api.response.EventInitResponse
import com.ixtefen.sdk.android.payment.model.EventInitResult
import com.ixtefen.sdk.android.payment.model.LaunchPurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.PaymentExtraInfo
import com.ixtefen.sdk.android.payment.model.RebateOptionItem
import com.ixtefen.sdk.android.payment.model.ScanResult
import com.ixtefen.sdk.android.payment.model.TransactionInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

internal class TestPaymentMediator : UnsupportedPaymentMediator() {

    companion object {
        /**
         * Returned by channelID and sent with the event init, eligibility and commit requests.
         */
        const val CHANNEL_ID = "999999"

        /**
         * On an eligible answer it returns the same token, so the caller goes on to commit with
         * it. A service failure is returned unchanged, and an ineligible answer becomes
         * PAYMENT_NOT_ELIGIBLE with the region and the service's reason in its message. Because it
         * lives in the companion object, it takes the mediator as a parameter to read its channel
         * ID.
         */
        private suspend fun checkEligibility(
            params: LaunchPurchaseRequestParams,
            mediator: TestPaymentMediator,
            token: AuthToken,
        ): Result<AuthToken> {
            // The guest UID from AccountManagerInternal goes into the eligibility request along
            // with the token.
            val guestUID = AccountManagerInternal.getGuestUIDIfLogin()
            val paymentEligibilityParams = CNPaymentEligibilityRequestParams(
                token = token,
                uid = guestUID,
                params = params,
                topupLimit = params.topupLimit,
                channelId = mediator.channelID
            )

            return when (val eligibilityResult = CommonGopService.requestPurchaseEligibilityAsync(
                paymentEligibilityParams
            )) {
                is Result.Success -> {
                    val eligibilityRes = eligibilityResult.data
                    if (eligibilityRes.eligible) {
                        Result.Success(token)
                    } else {
                        Result.Failure(
                            PaymentError.PAYMENT_NOT_ELIGIBLE.withCauseMessage(
                                "Payment not allowed in region: ${params.region}, currency: ," +
                                        " reason: ${eligibilityRes.reason}"
                            )
                        )
                    }
                }

                is Result.Failure -> eligibilityResult
            }
        }
    }

    override val channelID: String = CHANNEL_ID

    override fun getRebateOptions(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        locale: Locale,
        rebateIds: List<String>,
        callback: Callback<List<RebateOptionItem>>,
    ) {
        // The token lookup and the rebate request both run on the IO dispatcher. A token failure
        // is forwarded as the result without calling the service.
        activity.lifecycleScope.launch(MSDKDispatchers.IO) {
            val rebateResult: Result<List<RebateOptionItem>> = when (val tokenResult = obtainActiveToken()) {
                is Result.Success -> CommonGopService.getRebateOptionsAsync(
                    tokenResult.data,
                    serverId,
                    roleId,
                    locale,
                    rebateIds
                )

                is Result.Failure -> tokenResult
            }
            // Switches to the main thread so the callback always runs there.
            withContext(Dispatchers.Main) {
                callback.onResult(rebateResult)
            }
        }
    }

    override fun payEventInit(
        activity: Activity,
        params: LaunchPurchaseRequestParams,
        initCallback: Callback<EventInitResult>,
        purchaseCallback: ((Result<TransactionInfo>, extraInfo: PaymentExtraInfo) -> Unit)?,
    ) {
        // Main.immediate runs synchronously up to the first suspension, and only the network call
        // is moved to IO.
        activity.lifecycleScope.launch(Dispatchers.Main.immediate) {
            val result: Result<EventInitResponse> = when (val tokenResult = obtainActiveToken()) {
                is Result.Success -> {
                    val token = tokenResult.data
                    withContext(MSDKDispatchers.IO) {
                        CommonGopService.payEventInitAsync(token, params, channelID)
                    }
                }

                is Result.Failure -> tokenResult
            }

            // On failure only the init callback is told, and no purchase is started.
            if (result is Result.Failure) {
                initCallback.onResult(result)
                return@launch
            }

            // Only a Success reaches this line, because every Failure returned above. The init
            // callback fires before eventTxnId is saved and before the purchase begins.
            val initResponse = (result as Result.Success).data
            initCallback.onResult(Result.Success(EventInitResult(initResponse)))
            //save event transcation id
            params.eventTxnId = initResponse.eventTransactionId
            //Call purchase
            if (purchaseCallback != null) {
                // With a callback, the purchase result goes to the caller's function. Without one,
                // it is broadcast through PaymentEventBus.
                purchase(activity, params, purchaseCallback)
            } else {
                purchase(activity, params)
            }
        }
    }

    override fun purchase(
        activity: Activity,
        params: LaunchPurchaseRequestParams,
        callback: (Result<TransactionInfo>, extraInfo: PaymentExtraInfo) -> Unit,
    ) {
        doPurchase(activity, params) { result, extraInfo ->
            callback(result, extraInfo)
        }
    }

    override fun purchase(activity: Activity, params: LaunchPurchaseRequestParams) {
        // The event is keyed by the activity's qualified class name, or an empty key when the
        // class has none, as with anonymous classes. Success data is replaced by Result.SUCCESS,
        // so listeners get no TransactionInfo, while failures are sent as they are.
        doPurchase(activity, params) { result, _ ->
            PaymentEventBus.sendResult(
                name = activity::class.qualifiedName.orEmpty(),
                result = when (result) {
                    is Result.Success -> Result.SUCCESS
                    is Result.Failure -> result
                },
            )
        }
    }

    private fun doPurchase(
        activity: Activity,
        params: LaunchPurchaseRequestParams,
        callback: (Result<TransactionInfo>, PaymentExtraInfo) -> Unit,
    ) {
        // The coroutine is launched on Main, so the callback runs on the main thread after the
        // suspending eligibility and commit calls.
        activity.lifecycleScope.launch(Dispatchers.Main) {
            val tokenResult: Result<AuthToken> = when (val activeToken = obtainActiveToken()) {
                is Result.Success -> {
                    val token = activeToken.data
                    // For example, a region of "" skips eligibility and the token goes straight to
                    // commit, while a region such as "CN" must pass checkEligibility first.
                    if (params.region.isNotEmpty()) {
                        checkEligibility(params, this@TestPaymentMediator, token)
                    } else {
                        Logger.d("region param is empty, skipping eligibility check")
                        Result.Success(token)
                    }
                }

                is Result.Failure -> activeToken
            }
            val commitResult: Result<CommitPaymentResponse> = when (tokenResult) {
                is Result.Success -> DummyPaymentAPI.commit(tokenResult.data, params, channelID)
                is Result.Failure -> tokenResult
            }
            // The extra info passed to the callback is always a default PaymentExtraInfo.
            val result: Result<TransactionInfo> = when (commitResult) {
                is Result.Success -> Result.Success(TransactionInfo(1, commitResult.data))
                is Result.Failure -> commitResult
            }

            callback(result, PaymentExtraInfo.default())
        }
    }

    /**
     * Reports success with two empty lists at once, on the caller's thread.
     */
    override fun scanPurchaseInventory(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        callback: Callback<ScanResult>,
    ) {
        // not support
        callback.onResult(Result.Success(ScanResult(emptyList(), emptyList())))
    }

}
