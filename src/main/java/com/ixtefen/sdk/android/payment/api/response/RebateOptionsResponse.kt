/*
 * Reply of the rebate options: each rebate card with its id and display name.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.payment.model.RebateOptionItem

class RebateOptionsResponse : PaymentBaseResponse() {
    @SerializedName("rebates")
    var rebates: List<Rebate> = emptyList()

    class Rebate(
        @SerializedName("id") val id: Long = 0,
        @SerializedName("name") val name: String = "",
    ) {
        fun convertToModelData() = RebateOptionItem(id, RebateOptionItem.Info(name))
    }
}
