/*
 * Answers payment queries for a game client: pricing and events, payment channel lists, event
 * configs, rebate options, rebate redemption and app items. Each public method launches a
 * coroutine in the activity's lifecycleScope, gets the login token, calls CommonGopService or
 * PaymentGopProcessor, and hands a Result to the callback on the main thread. The internal suspend
 * variants do the network work on MSDKDispatchers.IO and are exposed for tests. The channel list
 * path runs in this order: token, mediator channel ids, service call, filtering by id, optional
 * rebate handling, then dropping channels that have no items.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import androidx.annotation.VisibleForTesting
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.login.getActiveToken
import com.ixtefen.sdk.android.login.obtainActiveToken
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.LocaleRegion
import com.ixtefen.sdk.android.payment.api.CommonGopService
import com.ixtefen.sdk.android.payment.dummy.TestPaymentMediator
import com.ixtefen.sdk.android.payment.ext.filterByChannelIds
import com.ixtefen.sdk.android.payment.ext.filterOutRebateItems
import com.ixtefen.sdk.android.payment.internal.PaymentGopProcessor
import com.ixtefen.sdk.android.payment.model.AppItem
import com.ixtefen.sdk.android.payment.model.LessIsMoreEvent
import com.ixtefen.sdk.android.payment.model.LocalizeResult
import com.ixtefen.sdk.android.payment.model.PaymentChannel
import com.ixtefen.sdk.android.payment.model.PaymentChannelInfo
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.PricingEventInfo
import com.ixtefen.sdk.android.payment.model.RebateOptionItem
import com.ixtefen.sdk.android.payment.model.RedeemInfo
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds no fields of its own, so every call reads the test-mode flag, the mediators and the token
 * fresh, and concurrent calls share nothing here.
 */
internal object CommonPaymentController {

    /**
     * Get pricing and events items.
     */
    fun getEventsPricing(
        activity: Activity,
        params: PaymentInfoRequestParams,
        channelIds: Set<String>,
        callback: Callback<PricingEventInfo>,
    ) {
        // Main.immediate runs the early checks without a dispatch when the caller is already on
        // the main thread, so those failures can reach the callback before launch returns.
        activity.lifecycleScope.launch(Dispatchers.Main.immediate) {
            // The testing mode check comes before the channel check, so in test mode the failure
            // is always UNSUPPORTED_OPERATION, even when channelIds is empty.
            if (PaymentModuleFactory.isTestChannel) {
                val e = CommonError.UNSUPPORTED_OPERATION withCauseMessage "Disabled in payment testing mode"
                callback.onResult(Result.Failure(e))
                return@launch
            }

            // An empty set means the caller has no mediator channel, and the request is refused
            // without a network call.
            if (channelIds.isEmpty()) {
                val e = CommonError.UNSUPPORTED_OPERATION withCauseMessage "mediator not found"
                callback.onResult(Result.Failure(e))
                return@launch
            }

            // The suspend call switches to IO internally and resumes here on the main dispatcher,
            // so the callback runs on the main thread.
            val result = getEventsPricingAsync(params, channelIds)
            callback.onResult(result)
        }
    }

    @VisibleForTesting
    internal suspend fun getEventsPricingAsync(
        params: PaymentInfoRequestParams,
        channelIds: Set<String>,
    ): Result<PricingEventInfo> {
        return withContext(MSDKDispatchers.IO) {
            // Only a set with exactly one id yields a community channel id. For example, {"a"}
            // gives "a", while {"a","b"} gives null.
            val communityChannelId = channelIds.singleOrNull()

            // A token failure becomes the overall result unchanged and skips the service call.
            val result = when (val token = obtainActiveToken()) {
                is Result.Success -> CommonGopService.getEventsPricingAsync(token.data, params, communityChannelId)
                is Result.Failure -> token
            }

            when (result) {
                is Result.Success -> {
                    // The response is expanded into channels for the community id, and only
                    // channels whose id is in the caller's set are kept.
                    val filteredChannels = result.data.toPaymentChannelList(communityChannelId)
                        .filterByChannelIds(channelIds)
                    if (filteredChannels.isEmpty()) {
                        Result.Failure(PaymentError.Platform.PAYMENT_CHANNEL_NOT_FOUND)
                    } else {
                        // Channels are sorted by channelId and the first non-empty item list wins.
                        // For example, if the first sorted channel has no items and the second has
                        // three, the second channel's three items are returned.
                        val pricingItems = filteredChannels.asSequence()
                            .sortedBy { it.channelId }
                            .map { it.items }
                            .firstOrNull { it.isNotEmpty() }

                        // The result is null only when every matching channel has an empty item
                        // list.
                        if (pricingItems == null) {
                            Result.Failure(PaymentError.Platform.PAYMENT_CHANNEL_NOT_FOUND)
                        } else {
                            // The pricing events come from the whole response and are not filtered
                            // by channel.
                            Result.Success(
                                PricingEventInfo(
                                    pricingItems,
                                    result.data.pricingEvents,
                                    LocalizeResult.NOT_SPECIFIED
                                )
                            )
                        }
                    }
                }
                is Result.Failure -> result
            }
        }
    }

    /**
     * List channel info of a product purchase
     */
    fun getChannelList(
        activity: Activity,
        params: PaymentInfoRequestParams,
        callback: Callback<PaymentChannelInfo>,
    ) {
        // No empty-mediator check happens here. The real path does that check after resolving the
        // token.
        activity.lifecycleScope.launch(Dispatchers.Main.immediate) {
            val result = getChannelListAsync(params)
            callback.onResult(result)
        }
    }

    @VisibleForTesting
    internal suspend fun getChannelListAsync(
        params: PaymentInfoRequestParams,
    ): Result<PaymentChannelInfo> {
        // Test mode takes a separate path that ignores the registered mediators.
        return if (PaymentModuleFactory.isTestChannel) {
            getTestChannelListAsync(params)
        } else {
            getRealChannelListAsync(params)
        }
    }

    private suspend fun getTestChannelListAsync(
        params: PaymentInfoRequestParams,
    ): Result<PaymentChannelInfo> {
        return withContext(MSDKDispatchers.IO) {
            // Uses the token already held, via getActiveToken, instead of obtainActiveToken. A
            // null token yields INVALID_TOKEN.
            val activeToken = getActiveToken()
                ?: return@withContext Result.Failure(LoginError.INVALID_TOKEN)

            // Queries with the test channel's fixed id and skips mediator filtering and all rebate
            // handling.
            val result = CommonGopService.getChannelListAsync(activeToken, params, TestPaymentMediator.CHANNEL_ID)

            when (result) {
                is Result.Success -> result.data.toPaymentChannelInfo(params)
                is Result.Failure -> result
            }
        }
    }

    private suspend fun getRealChannelListAsync(
        params: PaymentInfoRequestParams,
    ): Result<PaymentChannelInfo> {
        return withContext(MSDKDispatchers.IO) {
            val activeToken = getActiveToken()
                ?: return@withContext Result.Failure(LoginError.INVALID_TOKEN)

            // The ids come from the registered payment mediators. An empty result fails before any
            // network call.
            val channelIds = getMediatorChannelIds()
            if (channelIds.isEmpty()) {
                val e = CommonError.UNSUPPORTED_OPERATION withCauseMessage "mediator not found"
                return@withContext Result.Failure(e)
            }
            // Same rule as the pricing path: only a single mediator id is passed on as the
            // community channel.
            val communityChannelId = channelIds.singleOrNull()
            val result = CommonGopService.getChannelListAsync(activeToken, params, communityChannelId)

            if (result is Result.Failure) {
                return@withContext result
            }

            // This cast holds because a Failure has already returned above.
            val channelListResult = result as Result.Success<List<PaymentChannel>>

            // filter rebate options if required
            val filterItemResult = if (params.filterNonRebateOptions) {
                // When filterNonRebateOptions is set, channels are filtered by id and rebate items
                // are removed, and the rebate name update below is then always skipped.
                Result.Success(
                    channelListResult.data
                        .filterByChannelIds(channelIds)
                        .filterOutRebateItems()
                )
            } else {
                // Otherwise channels are only filtered by mediator id, and every item is kept.
                Result.Success(channelListResult.data.filterByChannelIds(channelIds))
            }.let { afterFilter ->
                if (!params.filterNonRebateOptions && communityChannelId != null && params.requireRebateCardsInfo) {
                    // Rebate names are fetched only when all three hold: rebate items are kept,
                    // exactly one mediator exists, and requireRebateCardsInfo is true. If any one
                    // is false, the filtered list passes through untouched.
                    updateRebateItems(activeToken, params, afterFilter.data)
                } else {
                    afterFilter
                }
            }

            // Only updateRebateItems can produce a Failure at this point, so a failed rebate
            // lookup fails the whole channel list.
            if (filterItemResult is Result.Failure) {
                return@withContext filterItemResult
            }

            val itemMappedPriceResult = filterItemResult as Result.Success<List<PaymentChannel>>
            // Channels left without items are dropped here, and an all-empty list becomes
            // PAYMENT_CHANNEL_NOT_FOUND.
            itemMappedPriceResult.data.toPaymentChannelInfo(params)
        }
    }

    @VisibleForTesting
    internal fun List<PaymentChannel>.toPaymentChannelInfo(
        params: PaymentInfoRequestParams,
    ) : Result<PaymentChannelInfo> {
        // For example, three channels of which two have empty item lists produce a
        // PaymentChannelInfo holding just one channel.
        val channels = this.filter { it.items.isNotEmpty() }
        if (channels.isEmpty()) {
            return Result.Failure(PaymentError.Platform.PAYMENT_CHANNEL_NOT_FOUND)
        }

        return Result.Success(
            PaymentChannelInfo(params, channels, LocalizeResult.NOT_SPECIFIED)
        )
    }

    @VisibleForTesting
    internal fun getMediatorChannelIds(): Set<String> {
        // toSet collapses mediators that share a channelID, so two mediators reporting "x" count
        // as one id.
        return PaymentModuleFactory.getPaymentMediators()
            .map { it.channelID }
            .toSet()
    }

    @VisibleForTesting
    internal suspend fun updateRebateItems(
        activeToken: AuthToken,
        params: PaymentInfoRequestParams,
        channels: List<PaymentChannel>
    ): Result<List<PaymentChannel>> {
        // Items with a rebateCardId of 0 are skipped. The others are sent as strings, and
        // duplicate ids are kept as they are.
        val rebateCardIdList = channels.asSequence()
            .flatMap { it.items }
            .filter { it.rebateCardId != 0L }
            .map { it.rebateCardId.toString() }
            .toList()
        // When no item has a rebate card, the channels are returned as given and no request is
        // made.
        if (rebateCardIdList.isEmpty()) {
            return Result.Success(channels)
        }
        val rebateResult = CommonGopService.getRebateOptionsAsync(
            activeToken,
            serverId = params.serverId,
            roleId = params.roleId,
            locale = params.locale,
            rebateIds = rebateCardIdList
        )
        return when (rebateResult) {
            is Result.Success -> {
                // associateBy keeps the last option for a repeated id. Items whose rebateCardId
                // matches a key take that option's info name, and all other items stay as they
                // were.
                val rebateMap = rebateResult.data.associateBy { it.id }
                Result.Success(
                    channels.map { channel ->
                        channel.copy(
                            items = channel.items.map { oldItem ->
                                rebateMap[oldItem.rebateCardId]
                                    ?.let { oldItem.copy(name = it.info.name) }
                                    ?: oldItem
                            }
                        )
                    }
                )
            }
            is Result.Failure -> rebateResult
        }
    }

    /**
     * Get events given by region
     */
    fun loadEventConfigs(
        activity: Activity,
        region: String,
        activeOnly: Boolean,
        callback: Callback<List<LessIsMoreEvent>>,
    ) {
        // The work starts on IO, so the callback below has to be moved explicitly onto the main
        // thread.
        activity.lifecycleScope.launch(MSDKDispatchers.IO) {
            // The token only gates the call and is not passed to loadEventConfigs. The region is
            // normalized through LocaleRegion before the request.
            val result = when (val token = obtainActiveToken()) {
                is Result.Success -> PaymentGopProcessor.loadEventConfigs(
                    LocaleRegion.normalizedRegion(region), activeOnly,
                )
                is Result.Failure -> token
            }
            // must switch to main thread on completion
            withContext(Dispatchers.Main) { callback.onResult(result) }
        }
    }

    /**
     * Get rebate options from server
     */
    fun getRebateOptions(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        locale: Locale,
        rebateIds: List<String>,
        callback: Callback<List<RebateOptionItem>>,
    ) {
        activity.lifecycleScope.launch(MSDKDispatchers.IO) {
            // The obtained token is passed to the service together with the caller's server, role,
            // locale and rebate ids.
            val result = when (val token = obtainActiveToken()) {
                is Result.Success ->
                    CommonGopService.getRebateOptionsAsync(token.data, serverId, roleId, locale, rebateIds)
                is Result.Failure -> token
            }
            // must switch to main thread on completion
            withContext(Dispatchers.Main) { callback.onResult(result) }
        }
    }

    /**
     * Redeem a rebate option from server
     */
    fun redeem(
        activity: Activity,
        rebateCardId: Long?,
        serverId: Long,
        roleId: Long,
        callback: Callback<RedeemInfo>,
    ) {
        // A null rebateCardId is allowed and passed through to redeem, while zero or a negative id
        // fails immediately. For example, 0 gives INVALID_PARAMETERS without any request.
        if (rebateCardId != null && rebateCardId <= 0) {
            activity.lifecycleScope.launch(Dispatchers.Main.immediate) {
                val e = CommonError.INVALID_PARAMETERS withCauseMessage "rebateCardId must be greater than 0"
                callback.onResult(Result.Failure(e))
            }
            // The return stops the IO request below from launching after a validation failure.
            return
        }

        activity.lifecycleScope.launch(MSDKDispatchers.IO) {
            // The server and role ids are converted to strings for the processor.
            val redeemResult = when (val token = obtainActiveToken()) {
                is Result.Success -> PaymentGopProcessor.redeem(
                    token.data, serverId.toString(), roleId.toString(), rebateCardId
                )
                is Result.Failure -> token
            }
            // must switch to main thread on completion
            withContext(Dispatchers.Main) {
                // Raw redeem data is wrapped in RedeemInfo on the main thread, and failures pass
                // through unchanged.
                val result = when (redeemResult) {
                    is Result.Success -> Result.Success(RedeemInfo(redeemResult.data))
                    is Result.Failure -> redeemResult
                }
                callback.onResult(result)
            }
        }
    }


    /**
     * Fetches app items by id for a server, role and locale. Unlike the other callers, it has no
     * validation step.
     */
    fun getAppItems(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        locale: Locale,
        itemIds: List<String>,
        callback: Callback<List<AppItem>>,
    ) {
        // Launches on Main and never switches dispatcher itself, so the coroutine resumes on Main
        // after the suspend service call.
        activity.lifecycleScope.launch(Dispatchers.Main) {
            val result = when (val token = obtainActiveToken()) {
                is Result.Success ->
                    CommonGopService.getAppItemsAsync(token.data, serverId, roleId, locale, itemIds)
                is Result.Failure -> token
            }
            // The token or service failure reaches the callback unchanged.
            callback.onResult(result)
        }
    }
}
