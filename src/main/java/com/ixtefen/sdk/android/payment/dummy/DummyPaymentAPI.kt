/*
 * Sends a form-encoded commit for a purchase to the test-channel payment endpoint and returns the
 * parsed commit response. The interface describes the HTTP call, and its companion object builds
 * the service from the signature Retrofit for the common host. The companion's commit maps an
 * AuthToken and the launch parameters onto the form fields and runs the request on the IO
 * dispatcher. The whole outcome comes back as a Result, so callers never handle the raw Response.
 */
package com.ixtefen.sdk.android.payment.dummy

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.api.response.CommitPaymentResponse
import com.ixtefen.sdk.android.payment.api.response.unwrapPaymentResponse
import com.ixtefen.sdk.android.payment.model.LaunchPurchaseRequestParams
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.utils.MetaDataProvider
import kotlinx.coroutines.withContext
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

internal interface DummyPaymentAPI {

    /**
     * Client type, app id, bundle id and receipt have defaults, so callers fill only the user- and
     * order-specific fields. Kotlin evaluates these defaults on every call, so appId and bundleId
     * are read afresh each time.
     */
    @FormUrlEncoded
    @POST("/api/msdk/v2/pay/test-channel/commit")
    suspend fun commit(
        @Field("access_token") token: String,
        @Field("open_id") openId: String,
        @Field("platform") loginPlatform: Int,
        @Field("app_role_id") roleId: String,
        @Field("app_server_id") serverId: String,
        @Field("item_id") itemId: String,
        @Field("user_region") region: String,
        @Field("client_type") clientType: Int = 2,
        @Field("app_id") appId: String = MetaDataProvider.getAppId(),
        @Field("bundle_id") bundleId: String = MSDK.application.packageName,
        @Field("receipt") receipt: String = "dummyChannel",
        @Field("transaction_id") transactionId: String,
    ): Response<CommitPaymentResponse>

    companion object {
        // This is a getter, not a stored value, so each access builds a new service instance from
        // RetrofitFactory.
        val api: DummyPaymentAPI
            get() = RetrofitFactory.getSignatureRetrofit(ApiHostType.COMMON)
                .create(DummyPaymentAPI::class.java)

        suspend fun commit(
            token: AuthToken,
            params: LaunchPurchaseRequestParams,
            channelID: String
        ): Result<CommitPaymentResponse> =
            runCatchingError {
                // runCatchingError and withContext together move the network call off the caller's
                // dispatcher and return its outcome as a Result.
                withContext(MSDKDispatchers.IO) {
                    // A null open id is sent as an empty string, and roleId and serverId are sent
                    // as their toString text. The channelID argument becomes transaction_id.
                    // unwrapPaymentResponse turns the Retrofit Response into the
                    // CommitPaymentResponse that is returned.
                    api.commit(
                        token = token.accessToken,
                        openId = token.openId.orEmpty(),
                        loginPlatform = token.loginPlatform,
                        roleId = params.roleId.toString(),
                        serverId = params.serverId.toString(),
                        itemId = params.itemId,
                        region = params.region,
                        transactionId = channelID,
                    ).unwrapPaymentResponse()
                }
            }
    }
}
