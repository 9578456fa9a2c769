/*
 * The tokens stored under a recall id.
 */
package com.ixtefen.sdk.android.login.pgs.model

import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.login.pgs.api.response.RecallTokenResponse

internal class RetrieveTokenResponse {
    @SerializedName("auth_tokens")
    var authTokens: List<RecallTokenResponse>? = null
}
