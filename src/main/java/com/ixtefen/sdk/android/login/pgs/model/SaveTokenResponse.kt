/*
 * Reply to storing a token under a recall id.
 */
package com.ixtefen.sdk.android.login.pgs.model

import com.google.gson.annotations.SerializedName

internal class SaveTokenResponse {
    @SerializedName("error")
    var error: String? = null
}
