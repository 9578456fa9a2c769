/*
 * Declares the operations a payment channel mediator offers: purchases, event-based purchases,
 * item and rebate lookups, inventory scans, redemption, event configs and country lookup. Results
 * are delivered through callbacks rather than return values. Implementers must provide channelID
 * and the purchase and query methods. supports defaults to false and billingAPICoordinator
 * defaults to null, so a mediator accepts no purchase params until it overrides supports.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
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

interface PaymentMediatorAPI {
    val channelID: String

    /**
     * Exposes the [BillingAPICoordinator] managed by this mediator, or null if it has none.
     */
    val billingAPICoordinator: BillingAPICoordinator? get() = null

    /**
     * With this default, a mediator that does not override it reports every parameter type as
     * unsupported.
     */
    fun supports(params: LaunchPurchaseRequestParams): Boolean = false

    fun purchase(activity: Activity, params: LaunchPurchaseRequestParams)

    /**
     * The callback receives the transaction result together with a PaymentExtraInfo, which is
     * passed even when the result is a failure.
     */
    fun purchase(
        activity: Activity,
        params: LaunchPurchaseRequestParams,
        callback: (Result<TransactionInfo>,PaymentExtraInfo) -> Unit
    )

    /**
     * The init result always goes to initCallback. purchaseCallback is nullable, so the purchase
     * outcome may go elsewhere (the mediator's own way, such as PaymentEventBus).
     */
    fun payEventInit(
        activity: Activity,
        params: LaunchPurchaseRequestParams,
        initCallback: Callback<EventInitResult>,
        purchaseCallback: ((Result<TransactionInfo>, PaymentExtraInfo) -> Unit)?
    )

    fun getAppItems(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        locale: Locale,
        itemIds: List<String>,
        callback: Callback<List<AppItem>>
    )

    fun getRebateOptions(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        locale: Locale,
        rebateIds: List<String>,
        callback: Callback<List<RebateOptionItem>>
    )

    fun scanPurchaseInventory(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        callback: Callback<ScanResult>
    )

    /**
     * rebateCardId is nullable, so a redeem call may be made without a specific rebate card.
     */
    fun redeem(
        activity: Activity,
        rebateCardId: Long?,
        serverId: Long,
        roleId: Long,
        callback: Callback<RedeemInfo>
    )

    fun loadEventConfigs(
        activity: Activity,
        region: String,
        activeOnly: Boolean,
        callback: Callback<List<LessIsMoreEvent>>
    )

    fun getCountryCode(
        activity: Activity,
        callback: Callback<String>
    )
}
