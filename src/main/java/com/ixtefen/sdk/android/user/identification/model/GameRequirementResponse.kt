/*
 * Game requirement as the id-verification endpoints return it, with the form page's address.
 */
package com.ixtefen.sdk.android.user.identification.model

import com.google.gson.annotations.SerializedName

internal class GameRequirementResponse : BaseGameRequirementResponse() {
    @SerializedName("web_url")
    var webUrl: String = ""
}
