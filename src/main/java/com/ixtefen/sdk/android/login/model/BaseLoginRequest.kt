/*
 * Common JSON body of login requests: app id, key and channel source default from app metadata,
 * the response type defaults to token, and callers must give the device id and login scenario.
 */
package com.ixtefen.sdk.android.login.model

import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.google.gson.annotations.SerializedName

open class BaseLoginRequest(
    @SerializedName("client_id") val clientId: Int = MetaDataProvider.getAppIdInt(),
    @SerializedName("client_secret") val clientSecret: String = MetaDataProvider.getAppKey(),
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("response_type") val responseType: String = "token",
    @SerializedName("redirect_uri") val redirectUri: String = LoginConstants.REDIRECT_URL,
    @SerializedName("login_scenario") val scenario: String,
    @SerializedName("source") val source: Int = MetaDataProvider.getChannelSource(),
)
