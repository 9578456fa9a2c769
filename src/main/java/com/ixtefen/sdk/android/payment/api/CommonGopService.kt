/*
 * Turns the payment endpoints on the common API host into suspend functions that each return a
 * Result. Every function moves to the IO dispatcher and builds its query from the caller's
 * AuthToken, the request parameters and app-wide values from MetaDataProvider. It then calls one
 * GopPaymentApi method inside runCatchingError and unwraps the response into a model or response
 * type. The functions share no state apart from the api getter and can be called in any order.
 * Every call that sends a client type sends the fixed value "2". List filters are joined by
 * nullIfEmptyOrJoinToString, at the end.
 */
package com.ixtefen.sdk.android.payment.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.api.response.EventInitResponse
import com.ixtefen.sdk.android.payment.api.response.EventPricingResponse
import com.ixtefen.sdk.android.payment.api.response.LessIsMoreEventsResponse
import com.ixtefen.sdk.android.payment.api.response.PaymentBaseResponse
import com.ixtefen.sdk.android.payment.api.response.PaymentEligibilityResponse
import com.ixtefen.sdk.android.payment.api.response.RedeemResponse
import com.ixtefen.sdk.android.payment.api.response.toAppItems
import com.ixtefen.sdk.android.payment.api.response.unwrapPaymentResponse
import com.ixtefen.sdk.android.payment.model.AppItem
import com.ixtefen.sdk.android.payment.model.LaunchPurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.PaymentChannel
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.RebateOptionItem
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.utils.LocaleUtils
import com.ixtefen.sdk.android.utils.MetaDataProvider
import java.util.Locale
import kotlinx.coroutines.withContext

internal object CommonGopService {
    /**
     * With a getter and no backing field, this asks RetrofitFactory for the signature Retrofit of
     * the COMMON host on every access. Each function call therefore creates its service from
     * whatever the factory returns at that moment.
     */
    private val api: GopPaymentApi
        get() = RetrofitFactory.getSignatureRetrofit(ApiHostType.COMMON)
            .create(GopPaymentApi::class.java)


    /**
     * Sends the comma-joined item, rebate and app item id lists through nullIfEmptyOrJoinToString,
     * so the ids "a" and "b" go out as "a,b". channelID is sent as for_channel_id and is also
     * used to convert the response.
     */
    internal suspend fun getChannelListAsync(
        token: AuthToken,
        params: PaymentInfoRequestParams,
        channelID: String?,
    ): Result<List<PaymentChannel>> = withContext(MSDKDispatchers.IO) {
        runCatchingError {
            api.getPaymentChannel(
                token = token.accessToken,
                locale = LocaleUtils.convertToString(params.locale),
                appId = MetaDataProvider.getAppId(),
                openId = token.openId.orEmpty(),
                channelSource = MetaDataProvider.getChannelSource().toString(),
                loginPlatform = token.loginPlatform.toString(),
                clientType = "2",
                serverId = params.serverId.toString(),
                roleId = params.roleId.toString(),
                channelId = channelID,
                itemId = params.itemIds.nullIfEmptyOrJoinToString(","),
                rebateIds = params.rebateIds.nullIfEmptyOrJoinToString(","),
                appItemId = params.appItemIds.nullIfEmptyOrJoinToString(","),
            ).unwrap().let {
                // Passes the same channelID used in the request so the conversion works with the
                // channel the caller asked for.
                it.toPaymentChannelList(channelID)
            }
        }
    }

    /**
     * Unlike the channel list, this sends params.region and does not use channelID to convert the
     * response. With the default null, no channel is given. unwrap { it } returns the response
     * body unchanged.
     */
    internal suspend fun getEventsPricingAsync(
        token: AuthToken,
        params: PaymentInfoRequestParams,
        channelID: String? = null,
    ): Result<EventPricingResponse> = withContext(MSDKDispatchers.IO) {
        runCatchingError {
            api.getEventsPricing(
                token = token.accessToken,
                openId = token.openId.orEmpty(),
                appId = MetaDataProvider.getAppId(),
                clientType = "2",
                serverId = params.serverId.toString(),
                roleId = params.roleId.toString(),
                loginPlatform = token.loginPlatform.toString(),
                channelSource = MetaDataProvider.getChannelSource().toString(),
                locale = LocaleUtils.convertToString(params.locale),
                channelId = channelID,
                region = params.region
            ).unwrap()
        }
    }

    /**
     * Needs no AuthToken: only the app id, region and version identify the request.
     */
    suspend fun getEventConfigsAsync(
        region: String,
        version: String
    ): Result<LessIsMoreEventsResponse> = withContext(MSDKDispatchers.IO) {
        // Captures the result first because a successful call still needs the error check below.
        val result = runCatchingError {
            api.getEventConfig(
                appId = MetaDataProvider.getAppId(),
                region = region,
                version = version
            ).unwrap()
        }
        when (result) {
            is Result.Success -> {
                val response = result.data
                // The server can report a failure in the body of a successful response. Any
                // non-empty error string becomes a SERVER_ERROR failure that carries that string,
                // so a body with error "x" yields Failure. Only an empty string counts as success.
                if (response.error.isNotEmpty()) {
                    Result.Failure(
                        CommonError.SERVER_ERROR.withCauseMessage(response.error)
                    )
                } else {
                    Result.Success(response)
                }
            }

            is Result.Failure -> result
        }
    }

    /**
     * Sends token.originalPlatform as loginPlatform, unlike the channel list and pricing calls,
     * which send token.loginPlatform.
     */
    suspend fun getRebateOptionsAsync(
        token: AuthToken,
        serverId: Long,
        roleId: Long,
        locale: Locale,
        rebateIds: List<String>
    ): Result<List<RebateOptionItem>> = withContext(MSDKDispatchers.IO) {
        runCatchingError {
            api.getRebateOptions(
                accessToken = token.accessToken,
                openId = token.openId.orEmpty(),
                appId = MetaDataProvider.getAppId(),
                loginPlatform = token.originalPlatform.toString(),
                clientType = "2",
                serverId = serverId.toString(),
                roleId = roleId.toString(),
                locale = LocaleUtils.convertToString(locale),
                rebateId = rebateIds.nullIfEmptyOrJoinToString(",")
            ).unwrap().let { response ->
                response.rebates.map {
                    // Converts each rebate entry in the response to a RebateOptionItem, keeping
                    // the server's order.
                    it.convertToModelData()
                }
            }
        }
    }

    /**
     * Uses unwrapPaymentResponse instead of a plain unwrap, so this result follows the
     * payment-response unwrapping rules. Item and event ids come straight from the launch
     * parameters.
     */
    suspend fun payEventInitAsync(
        token: AuthToken,
        params: LaunchPurchaseRequestParams,
        channelID: String?,
    ): Result<EventInitResponse> = withContext(MSDKDispatchers.IO) {
        runCatchingError {
            api.initPayEvent(
                accessToken = token.accessToken,
                appId = MetaDataProvider.getAppId(),
                clientType = "2",
                serverId = params.serverId.toString(),
                roleId = params.roleId.toString(),
                channelSource = MetaDataProvider.getChannelSource().toString(),
                openId = token.openId.orEmpty(),
                itemId = params.itemId,
                eventId = params.eventId,
                channelId = channelID,
                region = params.region,
            ).unwrapPaymentResponse()
        }
    }

    /**
     * Sends the server and role ids as the caller gives them, with no appId or openId. A null
     * rebateCardId sends a null rebateId.
     */
    suspend fun redeemAsync(
        token: AuthToken,
        serverId: String,
        roleId: String,
        rebateCardId: Long?
    ): Result<RedeemResponse> = withContext(MSDKDispatchers.IO) {
        runCatchingError {
            api.redeem(
                accessToken = token.accessToken,
                clientType = "2",
                serverId = serverId,
                roleId = roleId,
                rebateId = rebateCardId?.toString(),
            ).unwrap()
        }
    }

    /**
     * Takes the same LaunchPurchaseRequestParams as payEventInitAsync and sends the same fields,
     * plus txnId from params.eventTxnId, so it is built from the parameters used to start the
     * event.
     */
    suspend fun cancelPayEvent(
        token: AuthToken,
        params: LaunchPurchaseRequestParams,
        channelID: String?,
    ): Result<PaymentBaseResponse> = withContext(MSDKDispatchers.IO) {
        runCatchingError {
            api.cancelPayEvent(
                accessToken = token.accessToken,
                appId = MetaDataProvider.getAppId(),
                clientType = "2",
                serverId = params.serverId.toString(),
                roleId = params.roleId.toString(),
                channelSource = MetaDataProvider.getChannelSource().toString(),
                openId = token.openId.orEmpty(),
                itemId = params.itemId,
                eventId = params.eventId,
                channelId = channelID,
                txnId = params.eventTxnId
            ).unwrapPaymentResponse()
        }
    }

    /**
     * Like getRebateOptionsAsync, this sends token.originalPlatform as loginPlatform.
     */
    suspend fun getAppItemsAsync(
        token: AuthToken,
        serverId: Long,
        roleId: Long,
        locale: Locale,
        itemIds: List<String>
    ): Result<List<AppItem>> = withContext(MSDKDispatchers.IO) {
        runCatchingError {
            api.getAppItems(
                locale = LocaleUtils.convertToString(locale),
                appId = MetaDataProvider.getAppId(),
                openId = token.openId.orEmpty(),
                channelSource = MetaDataProvider.getChannelSource().toString(),
                loginPlatform = token.originalPlatform.toString(),
                serverId = serverId.toString(),
                roleId = roleId.toString(),
                accessToken = token.accessToken,
                clientType = "2",
                itemId = itemIds.nullIfEmptyOrJoinToString(","),
            ).unwrap().let {
                // Maps the response's data field to AppItem models with toAppItems.
                it.data.toAppItems()
            }
        }
    }

    /**
     * Needs no AuthToken: the whole request body comes from params.build().
     */
    suspend fun requestPurchaseEligibilityAsync(
        params: PaymentEligibilityRequestParams,
    ): Result<PaymentEligibilityResponse> = withContext(MSDKDispatchers.IO) {
        runCatchingError {
            api.validatePurchase(params.build()).unwrapPaymentResponse()
        }
    }
}

private fun List<String>.nullIfEmptyOrJoinToString(separator: String): String? {
    if (isEmpty()) return null
    return joinToString(separator)
}
