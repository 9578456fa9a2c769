/*
 * JSON body of a guest registration: the password the new guest account gets.
 */
package com.ixtefen.sdk.android.login.guest.api

import com.google.gson.annotations.SerializedName

internal class GuestRegisterRequest(
    @SerializedName("pass_key")
    val passKey: String,
)
