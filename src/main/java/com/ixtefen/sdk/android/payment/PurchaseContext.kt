/*
 * What the steps of one purchase flow share: the activity, the transaction key, the mediator,
 * the login token, the request, the billing API and the transaction record, plus the product
 * details one step finds for the later ones.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.model.Product
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams

class PurchaseContext internal constructor(
    internal val activity: Activity,
    internal val transactionKey: String,
    internal val mediator: PaymentMediator,
    internal val token: AuthToken,
    internal val params: PurchaseRequestParams,
    internal val billingApi: GoogleBillingAPI,
    internal val transactionRecord: TransactionRecord,
) {
    internal var productDetails: Product? = null
}
