/*
 * Holds the JSON body for the guest token grant, and Gson writes each field under its
 * SerializedName key. Only the uid, password and device id come from the caller. The defaults fill
 * in the rest, and the client id, secret and source are read from MetaDataProvider each time an
 * instance is built.
 */
package com.ixtefen.sdk.android.login.guest.api

import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.google.gson.annotations.SerializedName

internal class GuestGrantRequest(
    @SerializedName("uid")
    val uid: ULong,
    @SerializedName("password")
    val password: String,
    @SerializedName("device_id")
    val deviceId: String,
    @SerializedName("response_type")
    val responseType: String = "token",
    @SerializedName("client_type")
    val clientType: Int = 2,
    @SerializedName("client_id")
    val clientId: String = MetaDataProvider.getAppId(),
    @SerializedName("client_secret")
    val clientSecret: String = MetaDataProvider.getAppKey(),
    @SerializedName("source")
    val source: Int = MetaDataProvider.getChannelSource(),
    @SerializedName("redirect_uri")
    val redirectUri: String = LoginConstants.REDIRECT_URL,
)
