/*
 * Commits a completed Google Play purchase to the payment server on the IO dispatcher and returns
 * the parsed commit response. Each call builds a fresh Retrofit client for the common host. It
 * sends the purchase's JSON, quantity and signature along with the role and pricing details, then
 * unwraps the reply. Every failure comes back as a payment-failed error.
 */
package com.ixtefen.sdk.android.payment.api

import com.android.billingclient.api.Purchase
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCause
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.PaymentError
import com.ixtefen.sdk.android.payment.api.response.CommitPaymentResponse
import com.ixtefen.sdk.android.payment.api.response.unwrapPaymentResponse
import com.ixtefen.sdk.android.runCatchingError
import kotlinx.coroutines.withContext

internal class GoogleGopService {

    /**
     * This is a getter, not a stored value, so every access asks RetrofitFactory for a
     * signature-enabled client and creates a new proxy.
     */
    private val api: GooglePaymentApi
        get() = RetrofitFactory.getSignatureRetrofit(ApiHostType.COMMON)
            .create(GooglePaymentApi::class.java)

    suspend fun commitPayment(
        token: AuthToken,
        serverId: String,
        roleId: String,
        purchase: Purchase,
        currency: String?,
        region: String?,
        priceAmountMicro: Long,
        gameData: String?,
        ipCountry: String?,
    ): Result<CommitPaymentResponse> = withContext(MSDKDispatchers.IO) {
        val result = runCatchingError {
            // A blank region, currency or ip country becomes null, and a negative micro amount
            // such as -1 also becomes null, so Retrofit leaves those form fields out. ipCountry is
            // passed by name because the defaulted flag parameter comes before it.
            api.commitPayment(
                token.accessToken,
                token.openId!!,
                "2",
                serverId,
                roleId,
                purchase.originalJson,
                purchase.quantity.toString(),
                purchase.signature,
                region?.takeIf { it.isNotBlank() },
                currency?.takeIf { it.isNotBlank() },
                priceAmountMicro.takeIf { it >= 0 },
                gameData,
                ipCountry = ipCountry?.takeIf { it.isNotBlank() }
            ).unwrapPaymentResponse()
        }
        // any failure is reported as a payment failure, keeping the original cause
        if (result is Result.Failure) {
            Result.Failure(PaymentError.PAYMENT_FAILED.withCause(result.error.cause))
        } else {
            result
        }
    }

    companion object {
        internal fun create() = GoogleGopService()
    }
}
