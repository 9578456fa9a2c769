/*
 * Runs a purchase only after a server eligibility check, then hands it to a billing service.
 * purchase launches on the activity's lifecycle scope on the main dispatcher through
 * purchaseWithEligibility. That records the user info, obtains an active token and asks
 * CommonGopService for eligibility, calling the purchase lambda only when eligible. Every outcome,
 * success or failure, reaches PaymentEventBus exactly once, tagged with the activity's class name
 * and the eligibility if one was received.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.login.AccountManagerInternal
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.obtainActiveToken
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.api.CNPaymentEligibilityRequestParams
import com.ixtefen.sdk.android.payment.api.CommonGopService
import com.ixtefen.sdk.android.payment.api.response.PaymentEligibilityResponse
import com.ixtefen.sdk.android.payment.model.LaunchPurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.PaymentEligibility
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class CNPaymentMediator<T : LaunchPurchaseRequestParams> : PaymentMediator() {

    protected abstract val paramsClass: KClass<T>
    internal abstract val gopService: CNGopService
    abstract override val billingService: CNBillingService<T>

    var supportScanInventory = false
        private set

    /**
     * Matches on the concrete params class, so a subclass only accepts params of its own type T;
     * the cast to T in runPurchaseWithEligibility depends on this routing.
     */
    override fun supports(params: LaunchPurchaseRequestParams): Boolean {
        return paramsClass.java.isInstance(params)
    }

    private suspend fun checkEligibility(
        token: AuthToken,
        params: LaunchPurchaseRequestParams
    ): Result<PaymentEligibilityResponse> {
        val gGuest = AccountManagerInternal.getGuestUIDIfLogin()

        // The same params serve as the player info, and their topupLimit is sent as the total
        // top-up amount.
        return CommonGopService.requestPurchaseEligibilityAsync(
            CNPaymentEligibilityRequestParams(
                token = token,
                uid = gGuest,
                params = params,
                topupLimit = params.topupLimit,
                channelId = channelID
            )
        )
    }

    override fun purchase(activity: Activity, params: LaunchPurchaseRequestParams) {
        // The lambda sends the billing result to onResult itself and also returns it, so a billing
        // failure may reach onResult twice; the guard in purchaseWithEligibility keeps only the
        // first.
        purchaseWithEligibility(activity, params) { token, params, onResult ->
            val result = billingService.purchase(activity, token, params)
            onResult.invoke(result)
            result
        }
    }

    override suspend fun launchPurchaseFlow(
        activity: Activity,
        transactionKey: String,
        token: AuthToken,
        params: LaunchPurchaseRequestParams
    ): Result<String> = Result.Failure(CommonError.UNSUPPORTED_OPERATION)

    protected fun purchaseWithEligibility(
        activity: Activity,
        params: LaunchPurchaseRequestParams,
        purchase: suspend (authToken: AuthToken, params: T, onResult: (Result<String>) -> Unit) -> Result<String>
    ) {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            transactionRecord.updateLastUserInfo(params.serverId, params.roleId)
            // Stays null if obtaining the token or the eligibility request fails, so those
            // failures are sent with null eligibility.
            var eligibility: PaymentEligibility? = null
            // the result is delivered to the event bus only once
            val called = AtomicBoolean(false)
            // May be called from inside the purchase lambda and again from the failure branch
            // below; compareAndSet lets only the first call post.
            val onResult: (Result<String>) -> Unit = { result ->
                if (called.compareAndSet(false, true)) {
                    PaymentEventBus.sendResult(
                        name = activity::class.qualifiedName.orEmpty(),
                        result = result,
                        eligibility = eligibility
                    )
                }
            }
            val result = runPurchaseWithEligibility(
                params = params,
                onEligibility = { eligibility = it })
            { token, p -> purchase(token, p, onResult) }

            // Successes are not posted here, so a purchase lambda must call onResult on success or
            // no result is delivered.
            if (result is Result.Failure) {
                onResult(result)
            }
        }
    }

    private suspend fun <R> runPurchaseWithEligibility(
        params: LaunchPurchaseRequestParams,
        onEligibility: (PaymentEligibility) -> Unit,
        function: suspend (authToken: AuthToken, params: T) -> Result<R>
    ): Result<R> {
        // A failed token lookup returns at once, skipping the eligibility check and the purchase.
        val token = when (val tokenResult = obtainActiveToken()) {
            is Result.Success -> tokenResult.data
            is Result.Failure -> return tokenResult
        }
        val response = checkEligibility(
            token,
            params
        ).let {
            if (it is Result.Failure) {
                return it
            }
            (it as Result.Success).data
        }

        val eligibility = PaymentEligibility(response, "", 0L)
        onEligibility(eligibility)

        // When not eligible, the purchase function is never called, and the failure message
        // carries the region and the server's reason.
        if (!eligibility.eligible) {
            return Result.Failure(
                PaymentError.PAYMENT_NOT_ELIGIBLE.withCauseMessage("Payment not allowed in region: ${params.region} with reason ${eligibility.reason}")
            )
        } else {
            // The cast to T is unchecked at runtime because of type erasure; it holds for params
            // that passed supports.
            return function(token, params as T)
        }
    }
}
