/*
 * Retrofit description of the form-encoded POST that commits a Google Play purchase, returning the
 * commit response inside a Retrofit Response.
 */
package com.ixtefen.sdk.android.payment.api

import com.ixtefen.sdk.android.payment.api.response.CommitPaymentResponse
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * flag has a default value and ipCountry, which follows it, has none, so callers must pass
 * ipCountry by name. Nullable fields given null are left out of the form body.
 */
interface GooglePaymentApi {

    /**
     * API fields description:
     *
     * [flag]:
     * responding the transaction id as [String]
     *
     * [quantity]:
     * The purchased order quantity
     *
     * [purchaseData]:
     * The original JSON string of the purchase information.
     */
    @FormUrlEncoded
    @POST("/api/msdk/v2/pay/google/commit")
    suspend fun commitPayment(
        @Field("access_token") token: String,
        @Field("open_id") openId: String,
        @Field("client_type") clientType: String,
        @Field("app_server_id") serverId: String,
        @Field("app_role_id") roleId: String,
        @Field("purchase_data") purchaseData: String,
        @Field("quantity") quantity: String,
        @Field("data_signature") dataSignature: String,
        @Field("user_region") userRegion: String?,
        @Field("display_local_currency") currency: String?,
        @Field("display_local_currency_amount") priceAmount: Long?,
        @Field("game_data") gameData: String?,
        @Field("flag") flag: String = FLAG_RESPOND_TXN_ID_AS_STRING,
        @Field("ip_region") ipCountry: String?
    ): Response<CommitPaymentResponse>

    companion object {
        // Default value for flag, sent with every commit unless a caller passes another value.
        private const val FLAG_RESPOND_TXN_ID_AS_STRING = "1"
    }
}
