/*
 * Reply of the rebate options: each rebate card with its id and display info.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.payment.model.RebateOptionItem

class RebateOptionsResponse : PaymentBaseResponse() {
    @SerializedName("data")
    var data: Data? = null

    val rebates: List<Rebate>
        get() = data?.rebates.orEmpty()

    class Data(
        @SerializedName("rebates") val rebates: List<Rebate>? = null,
    )

    class Rebate(
        @SerializedName("id") val id: Long = 0,
        @SerializedName("name") val name: String = "",
    ) {
        fun convertToModelData() = RebateOptionItem(id, RebateOptionItem.Info(name))
    }
}
