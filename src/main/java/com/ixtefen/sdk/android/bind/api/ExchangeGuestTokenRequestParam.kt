/*
 * JSON body that trades a guest session for the session of the platform account it was bound to.
 */
package com.ixtefen.sdk.android.bind.api

import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.utils.MetaDataProvider

class ExchangeGuestTokenRequestParam private constructor(
    @SerializedName("swap_token")
    val swapToken: String,
    @SerializedName("guest_token")
    val guestToken: String,
    @SerializedName("client_id")
    val clientId: String = MetaDataProvider.getAppId(),
) {
    companion object {
        fun build(swapToken: AuthToken, guestToken: AuthToken) =
            ExchangeGuestTokenRequestParam(swapToken.accessToken, guestToken.accessToken)
    }
}
