/*
 * Reply of a rebate card redeem. Its error key is read by the caller (already redeemed, not
 * available), so it is unwrapped without the error check.
 */
package com.ixtefen.sdk.android.payment.api.response

class RedeemResponse : PaymentBaseResponse() {
    val isSuccess: Boolean
        get() = code == 0 && error.isEmpty()
}
