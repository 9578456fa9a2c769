/*
 * Reply of a rebate card redeem. Its error key is read by the caller (already redeemed, not
 * available), so it is unwrapped without the error check.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.google.gson.annotations.SerializedName

class RedeemResponse : PaymentBaseResponse() {
    @SerializedName("is_success")
    var isSuccess: Boolean = false
}
