/*
 * Token response body that adds the refresh token, its expiry in seconds and a server error code.
 */
package com.ixtefen.sdk.android.login.model

import com.google.gson.annotations.SerializedName

open class AuthTokenResponse: BaseTokenResponse() {

    @SerializedName("refresh_token")
    var refreshToken: String? = null

    @SerializedName("refresh_expiry_time")
    var refreshExpiryTimeInSeconds: Long = 0L

    @SerializedName("error")
    var error: String? = null
}
