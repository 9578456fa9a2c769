/*
 * Payload of a guest registration: the uid of the new guest account.
 */
package com.ixtefen.sdk.android.login.guest.api

import com.google.gson.annotations.SerializedName

internal class GuestRegisterResponse {
    @SerializedName("uid")
    var uid: String = ""
}
