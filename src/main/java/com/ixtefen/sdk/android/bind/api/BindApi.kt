/*
 * Declares the Retrofit endpoints for account binding on the OAuth host, plus companion wrappers
 * that callers use instead of the raw interface. Each wrapper builds a fresh service through
 * RetrofitFactory and runs the call inside runCatchingError, so failures come back as a Result
 * instead of being thrown.
 */
package com.ixtefen.sdk.android.bind.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.bind.model.BindPlatformInfoResponse
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.getError
import com.ixtefen.sdk.android.model.DataResponse
import com.ixtefen.sdk.android.model.transform
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.utils.MetaDataProvider
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface BindApi {

    companion object {
        private fun getRetrofit(): BindApi =
            RetrofitFactory.getRetrofit(ApiHostType.OAUTH).create(BindApi::class.java)

        suspend fun getPlatformBindingInfo(accessToken: String): Result<BindPlatformInfoResponse> =
            runCatchingError { getRetrofit().getPlatformBindingInfo(accessToken = accessToken).unwrap() }

        /**
         * After the call, transform maps an error response: the exact code
         * error_account_not_swapped becomes ACCOUNT_NOT_SWAPPED, and every other error goes
         * through getError.
         */
        suspend fun exchangeGuestToken(token: AuthToken, guestToken: AuthToken) = runCatchingError {
            getRetrofit().exchangeGuestToken(ExchangeGuestTokenRequestParam.build(token, guestToken)).unwrap()
        }.transform { response ->
            if (response.error == "error_account_not_swapped") {
                LoginError.ACCOUNT_NOT_SWAPPED
            } else {
                response.getError()
            }
        }
    }

    /**
     * appId defaults to the value from MetaDataProvider, so callers supply only the access token
     * as a query parameter.
     */
    @GET("/bind/app/platform/info/get")
    suspend fun getPlatformBindingInfo(
        @Query("app_id") appId: Int = MetaDataProvider.getAppIdInt(),
        @Query("access_token") accessToken: String,
    ): Response<BindPlatformInfoResponse>

    /**
     * The request body is built from the swap token and the guest token by
     * ExchangeGuestTokenRequestParam.build in the companion wrapper.
     */
    @POST("/api/v1/oauth/guest/swap:exchange_session")
    suspend fun exchangeGuestToken(
        @Body body: ExchangeGuestTokenRequestParam,
    ): Response<DataResponse<AuthTokenResponse>>

}
