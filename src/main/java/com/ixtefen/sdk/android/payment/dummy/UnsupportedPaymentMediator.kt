/*
 * Implements every PaymentMediatorAPI operation by reporting failure with
 * CommonError.UNSUPPORTED_OPERATION and the message "Disabled in payment testing mode". Each
 * callback is still invoked once, before the method returns, so callers always get an answer
 * instead of waiting. Operations that take a plain Callback share one generic helper. purchase and
 * payEventInit have different callback shapes, so they build the same failure inline. The class is
 * abstract, so subclasses can override only the operations they actually support and keep these
 * failures for the rest.
 */
package com.ixtefen.sdk.android.payment.dummy

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.PaymentMediatorAPI
import com.ixtefen.sdk.android.payment.model.AppItem
import com.ixtefen.sdk.android.payment.model.EventInitResult
import com.ixtefen.sdk.android.payment.model.LaunchPurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.LessIsMoreEvent
import com.ixtefen.sdk.android.payment.model.PaymentExtraInfo
import com.ixtefen.sdk.android.payment.model.RebateOptionItem
import com.ixtefen.sdk.android.payment.model.RedeemInfo
import com.ixtefen.sdk.android.payment.model.ScanResult
import com.ixtefen.sdk.android.payment.model.TransactionInfo
import java.util.Locale

internal abstract class UnsupportedPaymentMediator : PaymentMediatorAPI {

    /**
     * The getter gives the same text each time, so every failure from this class carries an
     * identical cause message.
     */
    private val errorMessage: String
        get() = "Disabled in payment testing mode"

    /**
     * Because the helper is generic over T, one body serves callbacks for ScanResult, lists,
     * String and the other result types.
     */
    private fun <T> returnUnsupportedError(callback: Callback<T>) {
        callback.onResult(
            Result.Failure(
                CommonError.UNSUPPORTED_OPERATION.withCauseMessage(errorMessage)
            )
        )
    }

    /**
     * purchase's callback takes two arguments, so the failure is paired with
     * PaymentExtraInfo.default() rather than any real purchase data.
     */
    override fun purchase(
        activity: Activity,
        params: LaunchPurchaseRequestParams,
        callback: (Result<TransactionInfo>, PaymentExtraInfo) -> Unit,
    ) {
        callback(
            Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage(errorMessage)),
            PaymentExtraInfo.default()
        )
    }

    /**
     * These expression-bodied overrides return the helper's Unit, so each method completes as soon
     * as the callback has run.
     */
    override fun scanPurchaseInventory(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        callback: Callback<ScanResult>
    ) = returnUnsupportedError(callback)

    override fun loadEventConfigs(
        activity: Activity,
        region: String,
        activeOnly: Boolean,
        callback: Callback<List<LessIsMoreEvent>>
    ) = returnUnsupportedError(callback)

    override fun getRebateOptions(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        locale: Locale,
        rebateIds: List<String>,
        callback: Callback<List<RebateOptionItem>>
    ) = returnUnsupportedError(callback)

    override fun redeem(
        activity: Activity,
        rebateCardId: Long?,
        serverId: Long,
        roleId: Long,
        callback: Callback<RedeemInfo>
    ) = returnUnsupportedError(callback)

    override fun getAppItems(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        locale: Locale,
        itemIds: List<String>,
        callback: Callback<List<AppItem>>
    ) = returnUnsupportedError(callback)

    /**
     * Even country-code lookup fails here, so callers must not rely on getting a region from this
     * mediator.
     */
    override fun getCountryCode(activity: Activity, callback: Callback<String>) =
        returnUnsupportedError(callback)

    /**
     * Only initCallback receives the failure. purchaseCallback, which may be null, is never
     * invoked by this override.
     */
    override fun payEventInit(
        activity: Activity,
        params: LaunchPurchaseRequestParams,
        initCallback: Callback<EventInitResult>,
        purchaseCallback: ((Result<TransactionInfo>, PaymentExtraInfo) -> Unit)?
    ) {
        initCallback.onResult(
            Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage(errorMessage))
        )
    }
}
