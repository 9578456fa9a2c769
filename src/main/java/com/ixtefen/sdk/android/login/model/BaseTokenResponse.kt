/*
 * Token fields of the OAuth server's token replies. Times are Unix seconds.
 */
package com.ixtefen.sdk.android.login.model

import com.google.gson.annotations.SerializedName

open class BaseTokenResponse {

    @SerializedName("access_token")
    var accessToken: String = ""

    @SerializedName("platform")
    var platform: Int = 0

    @SerializedName("expiry_time")
    var expiryTimeInSeconds: Long = 0L

    @SerializedName("open_id")
    var openId: String? = null

    @SerializedName("main_active_platform")
    var primaryPlatform: Int = 0
}
