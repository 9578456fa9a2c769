/*
 * Runs event-related payment calls through CommonGopService and keeps local caches in step with
 * the results. Event configs are fetched with the cached version, and the cache is refreshed only
 * when the server returns a different version. Redeem calls are gated by RedeemCache. A successful
 * redeem or a known redeem error stamps a redeem time, and a failed request clears that cache. A
 * purchase that carries item, event and transaction ids has its pay event cancelled unless the
 * error is one of three excluded codes.
 */
package com.ixtefen.sdk.android.payment.internal

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.payment.PaymentError
import com.ixtefen.sdk.android.payment.PaymentMediatorAPI
import com.ixtefen.sdk.android.payment.api.CommonGopService
import com.ixtefen.sdk.android.payment.api.response.convertToModelType
import com.ixtefen.sdk.android.payment.api.response.RedeemResponse
import com.ixtefen.sdk.android.payment.model.LaunchPurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.LessIsMoreEvent
import com.ixtefen.sdk.android.payment.storage.PaymentCache
import com.ixtefen.sdk.android.payment.storage.RedeemCache

internal object PaymentGopProcessor {

    /**
     * These are error strings found inside a successful redeem response, and each one is mapped to
     * its own PaymentError failure.
     */
    private const val ERROR_MESSAGE_ALREADY_REDEEMED = "error_already_redeemed"

    private const val ERROR_MESSAGE_NOT_AVAILABLE = "error_not_available"


    /**
     *  Load event configs from server and cache them if the response version differs from the currently cached version
     */
    suspend fun loadEventConfigs(
        region: String,
        activeOnly: Boolean
    ): Result<List<LessIsMoreEvent>> {
        // This version is sent with the request and then compared with the returned version to
        // decide whether the cache needs refreshing.
        val currentEventVersion = PaymentCache.eventConfigVersion

        return when (val result = CommonGopService.getEventConfigsAsync(region, currentEventVersion)) {
            is Result.Success -> {
                val eventResponse = result.data
                // The version is stored before the config is saved. When the versions match, the
                // stored config is read back under the current version instead.
                val events = if (eventResponse.version != currentEventVersion) {
                    PaymentCache.eventConfigVersion = eventResponse.version
                    PaymentCache.saveEventConfig(eventResponse)
                    eventResponse.events
                } else {
                    PaymentCache.getEventConfig(currentEventVersion)
                }
                Result.Success(events.convertToModelType(activeOnly))
            }

            is Result.Failure -> result
        }
    }

    suspend fun redeem(token: AuthToken, serverId: String, roleId: String, rebateCardId: Long?): Result<RedeemResponse> {
        // This check runs before any network call, so when RedeemCache refuses, the server is
        // never contacted.
        if (!RedeemCache.isOkForRedeem()) {
            return Result.Failure(PaymentError.REDEEM_LIMIT_REACHED)
        }

        val result = CommonGopService.redeemAsync(token, serverId, roleId, rebateCardId)
        return when (result) {
            is Result.Success -> {
                // A Success can still carry an error string. The two known strings stamp the
                // redeem time just as a successful redeem does, but they return a Failure.
                when (result.data.error) {
                    ERROR_MESSAGE_NOT_AVAILABLE -> {
                        RedeemCache.setRedeemTime()
                        Result.Failure(PaymentError.REDEEM_NOT_AVAILABLE)
                    }

                    ERROR_MESSAGE_ALREADY_REDEEMED -> {
                        RedeemCache.setRedeemTime()
                        Result.Failure(PaymentError.ALREADY_REDEEMED)
                    }

                    else -> {
                        // Any other error string, or none, returns the response unchanged, and the
                        // redeem time is stamped only when isSuccess is true.
                        if (result.data.isSuccess) {
                            RedeemCache.setRedeemTime()
                        }
                        result
                    }
                }
            }

            is Result.Failure -> {
                // A failed request clears the redeem cache instead of stamping a redeem time.
                RedeemCache.clearRedeemCache()
                result
            }
        }
    }


    /**
     *  Cancel special event payment related if necessary
     */
    suspend fun cancelEventIfNecessary(
        token: AuthToken,
        params: LaunchPurchaseRequestParams,
        result: MSDKError,
        mediator: PaymentMediatorAPI,
    ) {
        val itemId = params.itemId
        val eventId = params.eventId
        val eventTxnId = params.eventTxnId
        // check item id, event id and txn id are set first, then check result code
        if (itemId.isNotEmpty() && eventId.isNotEmpty() && eventTxnId.isNotEmpty() &&
            result.code !in intArrayOf(
                PaymentError.PAYMENT_FAILED.code,
                PaymentError.PENDING_TRANSACTION.code,
                CommonError.NETWORK_EXCEPTION.code
            )
        ) {
            // The cancel call uses the mediator's channelID. Payment-failed, pending-transaction
            // and network-exception results never reach this call.
            CommonGopService.cancelPayEvent(token, params, mediator.channelID)
        }
    }

}
