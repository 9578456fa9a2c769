/*
 * Eligibility query parameters with no extra keys: every argument goes to the base class, and the
 * common build output is used unchanged.
 */
package com.ixtefen.sdk.android.payment.api

import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.model.LaunchPurchaseRequestParams

class CNPaymentEligibilityRequestParams(
    token: AuthToken,
    uid: String?,
    params: LaunchPurchaseRequestParams,
    topupLimit: Int?,
    channelId: String,
) : PaymentEligibilityRequestParams(
    token,
    uid,
    params,
    topupLimit,
    channelId,
)
