/*
 * Routes Google Play payment work for the mediator. Price localization and purchases go to a
 * GoogleBillingService, and committing a finished purchase goes to a GoogleGopService; both
 * services are created lazily. Only PurchaseRequestParams are accepted, and this is checked in
 * supports and again in launchPurchaseFlow. Every method is a thin pass-through that returns the
 * service's Result unchanged.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.android.billingclient.api.Purchase
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.api.GoogleGopService
import com.ixtefen.sdk.android.payment.api.response.CommitPaymentResponse
import com.ixtefen.sdk.android.payment.model.Denomination
import com.ixtefen.sdk.android.payment.model.LaunchPurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.PaymentChannel
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams

/**
 * Google Play implementation of [PaymentMediator].
 */
class GooglePaymentMediator : PaymentMediator() {

    /**
     * A fixed channel identifier that this mediator reports through the PaymentMediatorAPI
     * contract.
     */
    override val channelID: String = PurchaseRequestParams.CHANNEL_ID

    /**
     * Built on the first billing call, not when the mediator is constructed. It receives this
     * mediator so the service can call back into it.
     */
    override val billingService: GoogleBillingService by lazy {
        GoogleBillingService.create(this)
    }

    /**
     * Created on first use, so a mediator that never commits a payment never builds this service.
     */
    internal val gopService: GoogleGopService by lazy { GoogleGopService.create() }

    override val billingAPICoordinator: BillingAPICoordinator = GoogleBillingAPICoordinator()

    override fun supports(params: LaunchPurchaseRequestParams): Boolean {
        return params is PurchaseRequestParams
    }

    suspend fun localizeProductPrice(
        activity: Activity,
        channels: List<PaymentChannel>
    ): Result<List<PaymentChannel>> {
        return billingService.localizeProductPrice(activity, channels)
    }

    suspend fun localizeDenominationPrice(
        denominations: List<Denomination>
    ): Result<List<Denomination>> {
        return billingService.localizeDenominationPrice(denominations)
    }

    override suspend fun launchPurchaseFlow(
        activity: Activity,
        transactionKey: String,
        token: AuthToken,
        params: LaunchPurchaseRequestParams
    ): Result<String> {
        // Repeats the supports check so that a caller who skips supports gets an
        // INVALID_PARAMETERS failure with a cause message. Other parameter types never reach the
        // billing service.
        if (params is PurchaseRequestParams) {
            return billingService.purchase(activity, transactionKey, token, params)
        } else {
            return Result.Failure(
                CommonError.INVALID_PARAMETERS.withCauseMessage("params is not PurchaseRequestParams")
            )
        }
    }

    /**
     * Passes every argument unchanged and in the same order to commitPayment. Any conversion of
     * values such as priceAmountMicro must therefore happen before this call.
     */
    suspend fun commitPaymentInfo(
        token: AuthToken,
        serverId: String,
        roleId: String,
        purchase: Purchase,
        currency: String,
        region: String,
        priceAmountMicro: Long,
        gameData: String?,
        ipCountry: String?
    ): Result<CommitPaymentResponse> {
        return gopService.commitPayment(
            token, serverId, roleId, purchase, currency, region, priceAmountMicro, gameData, ipCountry
        )
    }
}
