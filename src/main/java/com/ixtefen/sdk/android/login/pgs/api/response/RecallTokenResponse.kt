/*
 * One token stored under a recall id.
 */
package com.ixtefen.sdk.android.login.pgs.api.response

import com.google.gson.annotations.SerializedName

internal class RecallTokenResponse {
    @SerializedName("access_token")
    var accessToken: String = ""

    @SerializedName("open_id")
    var openId: String? = null
}
