/*
 * Reply of the app items: the game's items with their ids and names.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.payment.model.AppItem

class AppItemResponse : PaymentBaseResponse() {
    @SerializedName("data")
    var data: List<Item>? = null

    class Item(
        @SerializedName("app_item_id") val id: Long = 0,
        @SerializedName("name") val name: String = "",
        @SerializedName("icon_url") val iconUrl: String = "",
    )
}

fun List<AppItemResponse.Item>?.toAppItems(): List<AppItem> =
    orEmpty().map { AppItem(it.id, it.name, it.iconUrl) }
