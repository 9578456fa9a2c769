/*
 * Declares a billing service whose purchase suspends and returns a Result holding a String, given
 * an activity, an auth token and request parameters of type T.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.model.LaunchPurchaseRequestParams

/**
 * Publicly-exposed service that offers purchasing paid products/services
 */
public interface CNBillingService<T: LaunchPurchaseRequestParams>: BillingService {
    public suspend fun purchase(
        activity: Activity,
        authToken: AuthToken,
        launchPurchaseRequestParams: T,
    ): Result<String>
}
