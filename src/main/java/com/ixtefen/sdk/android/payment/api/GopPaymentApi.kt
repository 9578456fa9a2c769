/*
 * Retrofit description of the payment server's info and pay endpoints: event configuration,
 * pricing, event pricing, event start and cancel, eligibility, app items, rebate options and
 * rebate redemption. GET methods send their arguments as query parameters, and the FormUrlEncoded
 * POST methods send them as form fields. Each method returns a Retrofit Response, so a non-2xx
 * status arrives as a value to inspect rather than as an exception. Network failures still throw.
 */
package com.ixtefen.sdk.android.payment.api

import com.ixtefen.sdk.android.payment.api.response.AppItemResponse
import com.ixtefen.sdk.android.payment.api.response.EventInitResponse
import com.ixtefen.sdk.android.payment.api.response.EventPricingResponse
import com.ixtefen.sdk.android.payment.api.response.LessIsMoreEventsResponse
import com.ixtefen.sdk.android.payment.api.response.PaymentBaseResponse
import com.ixtefen.sdk.android.payment.api.response.PaymentEligibilityResponse
import com.ixtefen.sdk.android.payment.api.response.PricingResponse
import com.ixtefen.sdk.android.payment.api.response.RebateOptionsResponse
import com.ixtefen.sdk.android.payment.api.response.RedeemResponse
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface GopPaymentApi {

    /**
     * Needs no access token or open id; only the app, region and version identify the
     * configuration.
     */
    @GET("/api/msdk/v2/info/event/config")
    suspend fun getEventConfig(
        @Query("app_id") appId: String,
        @Query("user_region") region: String,
        @Query("version") version: String,
    ): Response<LessIsMoreEventsResponse>

    /**
     * The for_item_ids, for_rebate_ids and for_app_item_ids filters each take one string, so
     * several ids have to be joined before the call. A filter left at null is omitted from the
     * query.
     */
    @GET("/api/msdk/v2/info/pricing")
    suspend fun getPaymentChannel(
        @Query("access_token") token: String,
        @Query("locale") locale: String,
        @Query("app_id") appId: String,
        @Query("open_id") openId: String,
        @Query("source") channelSource: String,
        @Query("platform") loginPlatform: String,
        @Query("client_type") clientType: String,
        @Query("app_server_id") serverId: String,
        @Query("app_role_id") roleId: String,
        @Query("for_channel_id") channelId: String?,
        @Query("for_item_ids") itemId: String? = null,
        @Query("for_rebate_ids") rebateIds: String? = null,
        @Query("for_app_item_ids") appItemId: String? = null,
    ): Response<PricingResponse>

    /**
     * Uses the same identity parameters as getPaymentChannel plus user_region, but takes no id
     * filters.
     */
    @GET("/api/msdk/v2/info/event/pricing")
    suspend fun getEventsPricing(
        @Query("access_token") token: String,
        @Query("open_id") openId: String,
        @Query("app_id") appId: String,
        @Query("client_type") clientType: String,
        @Query("app_server_id") serverId: String,
        @Query("app_role_id") roleId: String,
        @Query("platform") loginPlatform: String,
        @Query("source") channelSource: String,
        @Query("locale") locale: String,
        @Query("for_channel_id") channelId: String?,
        @Query("user_region") region: String,
    ): Response<EventPricingResponse>

    /**
     * Takes the same item, event and channel fields as cancelPayEvent, which replaces user_region
     * with event_txn_id.
     */
    @FormUrlEncoded
    @POST("/api/msdk/v2/pay/event/init")
    suspend fun initPayEvent(
        @Field("access_token") accessToken: String,
        @Field("app_id") appId: String,
        @Field("client_type") clientType: String,
        @Field("app_server_id") serverId: String,
        @Field("app_role_id") roleId: String,
        @Field("source") channelSource: String,
        @Field("open_id") openId: String,
        @Field("item_id") itemId: String,
        @Field("event_id") eventId: String,
        @Field("for_channel_id") channelId: String?,
        @Field("user_region") region: String,
    ): Response<EventInitResponse>

    /**
     * The whole query comes from a map, matching the Map<String, String> that
     * PaymentEligibilityRequestParams.build returns. Each entry becomes one query parameter, in
     * the map's iteration order.
     */
    @GET("/api/msdk/v2/pay/eligibility")
    suspend fun validatePurchase(
        @QueryMap params: Map<String, String>,
    ): Response<PaymentEligibilityResponse>

    /**
     * Answers with the plain PaymentBaseResponse type rather than an endpoint-specific one.
     */
    @FormUrlEncoded
    @POST("/api/msdk/v2/pay/event/cancel")
    suspend fun cancelPayEvent(
        @Field("access_token") accessToken: String,
        @Field("app_id") appId: String,
        @Field("client_type") clientType: String,
        @Field("app_server_id") serverId: String,
        @Field("app_role_id") roleId: String,
        @Field("source") channelSource: String,
        @Field("open_id") openId: String,
        @Field("item_id") itemId: String,
        @Field("event_id") eventId: String,
        @Field("for_channel_id") channelId: String?,
        @Field("event_txn_id") txnId: String,
    ): Response<PaymentBaseResponse>

    /**
     * Works like getPaymentChannel without the channel, rebate and item filters, keeping only
     * for_app_item_ids.
     */
    @GET("/api/msdk/v2/info/app-items")
    suspend fun getAppItems(
        @Query("access_token") accessToken: String,
        @Query("locale") locale: String,
        @Query("app_id") appId: String,
        @Query("open_id") openId: String,
        @Query("source") channelSource: String,
        @Query("platform") loginPlatform: String,
        @Query("client_type") clientType: String,
        @Query("app_server_id") serverId: String,
        @Query("app_role_id") roleId: String,
        @Query("for_app_item_ids") itemId: String? = null,
    ): Response<AppItemResponse>

    /**
     * Sends no open_id or app_id; the token, client type, server, role and rebate card id are the
     * only form fields.
     */
    @FormUrlEncoded
    @POST("/api/msdk/v2/rebates/redeem")
    suspend fun redeem(
        @Field("access_token") accessToken: String,
        @Field("client_type") clientType: String,
        @Field("app_server_id") serverId: String,
        @Field("app_role_id") roleId: String,
        @Field("rebate_card_id") rebateId: String?,
    ): Response<RedeemResponse>

    /**
     * Filters by for_rebate_ids in the same joined-string form as getPaymentChannel, and omits the
     * filter when it is null.
     */
    @GET("/api/msdk/v2/info/rebates")
    suspend fun getRebateOptions(
        @Query("access_token") accessToken: String,
        @Query("open_id") openId: String,
        @Query("app_id") appId: String,
        @Query("platform") loginPlatform: String,
        @Query("client_type") clientType: String,
        @Query("app_server_id") serverId: String,
        @Query("app_role_id") roleId: String,
        @Query("locale") locale: String,
        @Query("for_rebate_ids") rebateId: String? = null,
    ): Response<RebateOptionsResponse>
}
