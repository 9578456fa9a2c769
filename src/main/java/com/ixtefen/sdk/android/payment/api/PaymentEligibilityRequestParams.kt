/*
 * Base for eligibility query parameters: it holds the token, purchase and channel data and builds
 * the shared key set that subclasses extend.
 */
package com.ixtefen.sdk.android.payment.api

import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.model.LaunchPurchaseRequestParams
import com.ixtefen.sdk.android.utils.MetaDataProvider

sealed class PaymentEligibilityRequestParams(
    private val token: AuthToken,
    private val uid: String?,
    protected val purchaseParams: LaunchPurchaseRequestParams,
    private val topupLimit: Int?,
    private val channelId: String,
) {

    /**
     * A LinkedHashMap keeps keys in insertion order, and the mutable return type lets build
     * overrides append their own keys.
     */
    protected fun buildCommonParams(): MutableMap<String, String> = LinkedHashMap<String, String>().apply {
        put("access_token", token.accessToken)
        // A null open id is sent as an empty value, not dropped.
        put("open_id", token.openId ?: "")
        put("platform", token.originalPlatform.toString())
        put("user_region", purchaseParams.region)
        put("app_id", MetaDataProvider.getAppId())
        put("client_type", CLIENT_TYPE_MSDK)
        put("channel_id", channelId)
        put("item_id", purchaseParams.itemId)
        // uid and topup_limit are optional: null leaves them out, and a limit of 500 is sent as
        // "500".
        if (uid != null) put("uid", uid)
        if (topupLimit != null) put("topup_limit", topupLimit.toString())
    }

    open fun build(): Map<String, String> = buildCommonParams()

    companion object {
        private const val CLIENT_TYPE_MSDK = "2"
    }
}
