/*
 * Exposes the SDK's payment operations as static calls and sends each one to
 * CommonPaymentController, the optional payment UI launcher, or a payment mediator. Calls that go
 * through the mediator pick it per call: a dummy mediator while test channel mode is on, otherwise
 * one shared GooglePaymentMediator. Channel lists and event pricing can have a second,
 * localization pass when the request sets localizeProductPrice. That pass runs the mediator call
 * on MSDKDispatchers.IO inside the activity's lifecycle scope and delivers the result on the main
 * dispatcher. Results always reach the caller through the Callback, PurchaseCallback or
 * EventCallback it passed in, and nothing is returned directly.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.model.AppItem
import com.ixtefen.sdk.android.payment.model.Denomination
import com.ixtefen.sdk.android.payment.model.EventInitResult
import com.ixtefen.sdk.android.payment.model.LaunchPurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.LessIsMoreEvent
import com.ixtefen.sdk.android.payment.model.LocalizeResult
import com.ixtefen.sdk.android.payment.model.PaymentChannelInfo
import com.ixtefen.sdk.android.payment.model.PaymentExtraInfo
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.PricingEventInfo
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.RebateOptionItem
import com.ixtefen.sdk.android.payment.model.RedeemInfo
import com.ixtefen.sdk.android.payment.model.ScanResult
import com.ixtefen.sdk.android.payment.model.TransactionInfo
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Wrapper for payment functions
 */

object PaymentManager {
    /**
     * All items
     */
    const val ALL_ITEMS: Long = -1L

    /**
     * Non-rebate items
     */
    const val NON_REBATE_ITEMS: Long = 0L

    /**
     * Receives the end of a purchase flow. It is used by purchase and showPurchasePage, and
     * EventCallback extends it.
     */
    interface PurchaseCallback {
        /**
         * Called when a purchase tranaction ends.
         *
         * @param result Transaction details. When any errors occur in SDK core,
         *             the [Result] will be a [Result.Failure]
         * @param extra Extra details
         */
        fun onResult(result: Result<TransactionInfo>, extra: PaymentExtraInfo)
    }

    /**
     * Extends PurchaseCallback so that one object passed to payEventInit can receive both the
     * initialization result and the later transaction result.
     */
    interface EventCallback : PurchaseCallback {
        /**
         * Called when Event initialization ends.
         *
         * @param result Initialization payment details. When any errors occur in SDK core,
         *             the [Result] will be a [Result.Failure]
         */
        fun onInitResult(result: Result<EventInitResult>)
    }

    /**
     * Created on first access by Kotlin's lazy, which is synchronized by default, and then shared
     * by every later call. getPaymentMediator returns it whenever test channel mode is off, and
     * localizeEventProductPrice always uses it.
     */
    internal val paymentMediator: GooglePaymentMediator by lazy {
        GooglePaymentMediator()
    }

    /**
     * Load payment channel list
     * Note: If option [PaymentInfoRequestParams.getLocalizeProductPrice] is true, this function will load localize information for each channel.
     *
     * @param activity Target activity
     * @param params The payment info request information
     * @param callback Listener to receive payment channel info
     */
    @JvmStatic
    fun getChannelList(
        activity: Activity,
        params: PaymentInfoRequestParams,
        callback: Callback<PaymentChannelInfo>
    ) {
        // When localizeProductPrice is false, or the load fails, the controller's result is
        // forwarded unchanged. Only a successful load goes on to the asynchronous localization
        // pass, which later calls the same callback.
        CommonPaymentController.getChannelList(activity, params) { payChannelInfo ->
            if (!params.localizeProductPrice) {
                callback.onResult(payChannelInfo)
            } else {
                when (payChannelInfo) {
                    is Result.Failure -> {
                        callback.onResult(payChannelInfo)
                    }
                    is Result.Success -> {
                        localizeProductPrice(activity, payChannelInfo.data, callback)
                    }
                }
            }
        }
    }

    /**
     * Display payment page
     *
     * @param activity Target activity
     * @param virtualCurrencyName Name of the virtual currency shown on the page
     * @param params The payment info request information
     * @param callback Listener to receive the payment result
     */
    @JvmStatic
    fun showPurchasePage(
        activity: Activity,
        virtualCurrencyName: String,
        params: PaymentInfoRequestParams,
        callback: PurchaseCallback
    ) {
        // The launcher may be null, so the UI is an optional module. Without it the call fails at
        // once with UNSUPPORTED_OPERATION.
        val launcher = PaymentModuleFactory.paymentUILauncher
        if (launcher == null) {
            // Reports the failure through the callback with default extra info and returns before
            // anything is launched.
            val msdkError = CommonError.UNSUPPORTED_OPERATION.withCauseMessage("Payment UI module is not found")
            callback.onResult(Result.Failure(msdkError), PaymentExtraInfo.default())
            return
        }

        // On success the chosen denomination is turned into a purchase request and handed to
        // purchase. So the caller's callback receives the final transaction, never the
        // denomination itself.
        val result = launcher.start(activity, virtualCurrencyName, params) { purchaseDenominationResult ->
            when (purchaseDenominationResult) {
                is Result.Success -> {
                    val request = createPurchaseParams(purchaseDenominationResult.data, params)
                    purchase(activity, request, callback)
                }
                is Result.Failure -> {
                    callback.onResult(purchaseDenominationResult, PaymentExtraInfo.default())
                }
            }
        }

        // Launching the payment UI failed
        if (result is Result.Failure) {
            callback.onResult(result, PaymentExtraInfo.default())
        }
    }

    /**
     * The item and event ids come from the chosen denomination. Server, role, locale, region,
     * personalization flag and top-up limit are copied from the request that opened the page.
     */
    private fun createPurchaseParams(denomination: Denomination, params: PaymentInfoRequestParams): PurchaseRequestParams {
        return PurchaseRequestParams.Builder(denomination.itemId, denomination.eventId)
            .setServerId(params.serverId)
            .setRoleId(params.roleId)
            .setLocale(params.locale)
            .setRegion(params.region)
            .setIsOfferPersonalized(params.isOfferPersonalized)
            .setTopupLimit(params.topupLimit)
            .build()
    }

    /**
     * Purchase an in-app product.
     * <b>Note:</b> please ensure you have set up the products correctly on
     * Google Play beforehand.
     *
     * @param activity Target activity
     * @param params Request params for purchasing the in-app product
     * @param callback Listener to receive purchase result
     */
    @JvmStatic
    fun purchase(activity: Activity, params: LaunchPurchaseRequestParams, callback: PurchaseCallback) {
        // Routes through getPaymentMediator, so the test channel flag decides whether the purchase
        // uses the dummy or the Google mediator.
        getPaymentMediator().purchase(activity, params) { transactionResult, payExtraInfo ->
            callback.onResult(transactionResult, payExtraInfo)
        }
    }

    /**
     * Get event pricing
     *
     * @param activity Target activity
     * @param params The payment info request information
     * @param callback Listener to receive event info
     */
    @JvmStatic
    fun getEventsPricing(activity: Activity, params: PaymentInfoRequestParams, callback: Callback<PricingEventInfo>) {
        // Always passes the same fixed one-element id set to the controller. Localization follows
        // the same rule as getChannelList: only a successful result with localizeProductPrice set
        // is localized.
        CommonPaymentController.getEventsPricing(activity, params, setOf(PurchaseRequestParams.CHANNEL_ID), callback = {
            if (!params.localizeProductPrice) {
                callback.onResult(it)
            } else {
                when (it) {
                    is Result.Failure -> {
                        callback.onResult(it)
                    }
                    is Result.Success -> {
                        localizeEventProductPrice(activity, it.data, callback)
                    }
                }
            }
        })
    }

    /**
     * Scan purchase history
     *
     * @param activity Target activity
     * @param serverId The unique id of the server.
     * @param roleId The unique id of the game character in game.
     * @param callback Listener to receive scan result
     */
    @JvmStatic
    fun scanPurchaseInventory(activity: Activity, serverId: Long, roleId: Long, callback: Callback<ScanResult>) {
        // Also chosen through getPaymentMediator, so it honours the test channel flag.
        getPaymentMediator().scanPurchaseInventory(activity, serverId, roleId, callback)
    }

    @JvmStatic
    fun loadEventConfigs(activity: Activity, region: String = "", activeOnly: Boolean, callback: Callback<List<LessIsMoreEvent>>) {
        CommonPaymentController.loadEventConfigs(activity, region, activeOnly, callback)
    }

    @JvmStatic
    fun loadEventConfigs(activity: Activity, activeOnly: Boolean, callback: Callback<List<LessIsMoreEvent>>) {
        loadEventConfigs(activity, "", activeOnly, callback)
    }

    /**
     * Get rebate options
     *
     * @param activity Target activity
     * @param serverId The unique id of the server
     * @param roleId The unique id of the game character in game.
     * @param locale The game client UI language e.g. "en-SG", "zh-CN"
     * @param rebateIds Filter rebate IDs
     * @param callback Listener to receive rebate options
     */
    @JvmStatic
    fun getRebateOptions(activity: Activity, serverId: Long, roleId: Long, locale: Locale, rebateIds: List<String>, callback: Callback<List<RebateOptionItem>>) {
        CommonPaymentController.getRebateOptions(activity, serverId, roleId, locale, rebateIds, callback)
    }

    /**
     * Event payment init
     *
     * @param activity Target activity
     * @param params The request params for less-is-more initialization
     * @param callback Listener to receive event init result
     */
    @JvmStatic
    fun payEventInit(activity: Activity, params: LaunchPurchaseRequestParams, callback: EventCallback) {
        // The first lambda forwards to onInitResult and the second to onResult. The mediator
        // decides when and in what order each is called.
        getPaymentMediator().payEventInit(
            activity,
            params,
            { callback.onInitResult(it) },
            { transactionResult, payExtraInfo ->
                callback.onResult(transactionResult, payExtraInfo)
            }
        )
    }

    /**
     * Redeem all cards
     *
     * @param activity Target activity
     * @param serverId The unique id of the server
     * @param roleId The unique id of the game character in game.
     * @param callback Listener to receive redeem info
     */
    @JvmStatic
    fun redeemAll(activity: Activity, serverId: Long, roleId: Long, callback: Callback<RedeemInfo>) {
        // A null card id is what tells the controller to redeem every card. redeem below passes
        // one specific id instead.
        CommonPaymentController.redeem(activity, null, serverId, roleId, callback)
    }

    /**
     * Redeem the card
     *
     * @param activity Target activity
     * @param rebateCardId The card id to redeem
     * @param serverId The unique id of the server.
     * @param roleId The unique id of the game character in game.
     * @param callback Listener to receive redeem info
     */
    @JvmStatic
    fun redeem(activity: Activity, rebateCardId: Long, serverId: Long, roleId: Long, callback: Callback<RedeemInfo>) {
        CommonPaymentController.redeem(activity, rebateCardId, serverId, roleId, callback)
    }

    /**
     * Get IAP products
     *
     * @param activity Target activity
     * @param serverId The unique id of the server
     * @param roleId The unique id of the game character in game.
     * @param locale The game client UI language e.g. "en-SG", "zh-CN"
     * @param itemIds Filter product IDs
     * @param callback Listener to receive the products
     */
    @JvmStatic
    fun getAppItems(activity: Activity, serverId: Long, roleId: Long, locale: Locale, itemIds: List<String>, callback: Callback<List<AppItem>>) {
        CommonPaymentController.getAppItems(activity, serverId, roleId, locale, itemIds, callback)
    }

    /**
     * Before any transactions, you may get country code in 2 chars by ISO 3166-1 alpha-2 format.
     * For example: "SG", "MY" etc.
     *
     * @param activity Target activity
     */
    @JvmStatic
    fun getPaymentCountryCode(activity: Activity, callback: Callback<String>) {
        // Goes through the selected mediator, so in test channel mode the dummy mediator supplies
        // the country code.
        getPaymentMediator().getCountryCode(activity, callback)
    }

    /**
     * Enable or disable test mode
     * @param enable true if it is test mode
     */
    @JvmStatic
    fun setTestChannel(enable: Boolean) {
        // getPaymentMediator reads this flag on every call, so a change applies to later calls
        // only. It has no effect on flows that are already running.
        PaymentModuleFactory.isTestChannel = enable
    }

    /**
     * Return if it is test mode
     */
    @JvmStatic
    fun isTestChannelEnabled(): Boolean {
        return PaymentModuleFactory.isTestChannel
    }

    /**
     * Called only from getChannelList after a successful load with localizeProductPrice set.
     */
    private fun localizeProductPrice(activity: Activity, channelInfo: PaymentChannelInfo, callback: Callback<PaymentChannelInfo>) {
        val mediator = getPaymentMediator()
        // If the selected mediator is not the Google one, the original channel info comes back as
        // a Success with no localize status set.
        if (mediator !is GooglePaymentMediator) {
            callback.onResult(Result.Success(channelInfo))
            return
        }
        // The localization runs on MSDKDispatchers.IO, and the callback is invoked back on the
        // main dispatcher.
        activity.getLifecycleScope().launch(Dispatchers.Main.immediate) {
            val localizeResult = withContext(MSDKDispatchers.IO) {
                mediator.localizeProductPrice(activity, channelInfo.channels)
            }

            val result = when (localizeResult) {
                is Result.Success -> {
                    // Merges the results by channel id while keeping the original order and
                    // length. For example, if the originals are [A, B, C] and only B' comes back,
                    // the result is [A, B', C]. If an id appears twice in the localized list,
                    // associateBy keeps the last entry.
                    val existingChannelById = localizeResult.data.associateBy { it.channelId }
                    val mergedChannels = channelInfo.channels.map { existingChannelById[it.channelId] ?: it }
                    Result.Success(
                        channelInfo.withLocalizedProductPrice(
                            mergedChannels,
                            LocalizeResult.SUCCEED
                        )
                    )
                }
                is Result.Failure -> {
                    // A localization failure is still reported as a Success marked FAILED, so the
                    // caller still gets the channel info rather than an error.
                    Result.Success(channelInfo.withLocalizedProductPrice(localizeResult = LocalizeResult.FAILED))
                }
            }
            callback.onResult(result)
        }
    }

    /**
     * Called only from getEventsPricing after a successful load with localizeProductPrice set. It
     * works like localizeProductPrice, but it localizes the event's denomination instead of the
     * channel list.
     */
    private fun localizeEventProductPrice(activity: Activity, eventInfo: PricingEventInfo, callback: Callback<PricingEventInfo>) {
        activity.getLifecycleScope().launch(Dispatchers.Main.immediate) {
            val localizeResult = withContext(MSDKDispatchers.IO) {
                // Uses the shared Google mediator directly rather than going through
                // getPaymentMediator.
                paymentMediator.localizeDenominationPrice(eventInfo.denomination)
            }

            // A failure keeps the original denomination and sets the FAILED status. A success
            // replaces the denomination with the localized one.
            val result = when (localizeResult) {
                is Result.Success -> Result.Success(eventInfo.copy(denomination = localizeResult.data, localizeResult = LocalizeResult.SUCCEED))
                is Result.Failure -> Result.Success(eventInfo.copy(localizeResult = LocalizeResult.FAILED))
            }
            // Runs after both outcomes, before the caller is notified.
            paymentMediator.onTransactionFinish()
            callback.onResult(result)
        }
    }

    /**
     * While test channel mode is on, the factory is asked for a dummy mediator on each call.
     * Otherwise the shared lazy Google mediator is returned.
     */
    private fun getPaymentMediator(): PaymentMediatorAPI {
        return if (PaymentModuleFactory.isTestChannel) {
            PaymentModuleFactory.createDummyPaymentMediator()
        } else {
            paymentMediator
        }
    }
}
