/*
 * The server's reply listing the platforms bound to an account: the account's open id and the
 * bound platforms' ids.
 */
package com.ixtefen.sdk.android.bind.model

import com.google.gson.annotations.SerializedName

class BindPlatformInfoResponse {

    @SerializedName("open_id")
    var openId: String? = null

    @SerializedName("bound_platforms")
    var boundPlatforms: List<Int>? = null
}
