/*
 * Declares the Retrofit endpoint that trades a Facebook access token for an OAuth token, plus a
 * companion wrapper that callers use instead of the interface. The wrapper fills in the grant
 * flag, scenario and device id, and leaves the redirect, source and client fields to the interface
 * defaults, which Kotlin evaluates from LoginConstants and MetaDataProvider on every call.
 */
package com.ixtefen.sdk.android.login.facebook.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.deviceId.DeviceIdManager
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.utils.MetaDataProvider
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

internal interface FacebookLoginApi {
    @FormUrlEncoded
    @POST("/oauth/token/facebook/exchange")
    suspend fun exchangeFacebookToken(
        @Field("facebook_access_token") userToken: String,
        @Field("redirect_uri") redirectUri: String = LoginConstants.REDIRECT_URL,
        @Field("source") source: Int = MetaDataProvider.getChannelSource(),
        @Field("client_id") clientId: String = MetaDataProvider.getAppId(),
        @Field("client_secret") clientSecret: String = MetaDataProvider.getAppKey(),
        @Field("create_grant") grant: Boolean,
        @Field("login_scenario") scenario: String,
        @Field("device_id") deviceId: String,
    ): Response<AuthTokenResponse>

    companion object {
        // Each access asks RetrofitFactory for the OAUTH-host Retrofit and builds a new proxy with
        // create.
        private val retrofit: FacebookLoginApi
            get() = RetrofitFactory
                .getRetrofit(ApiHostType.OAUTH)
                .create(FacebookLoginApi::class.java)

        // The Retrofit Response goes through unwrap inside runCatchingError, giving the Result
        // that FacebookTokenOwner branches on.
        suspend fun exchangeFacebookToken(userToken: String, grant: Boolean, scenario: String): Result<AuthTokenResponse> =
            runCatchingError {
                retrofit.exchangeFacebookToken(
                    userToken, grant = grant, scenario = scenario,
                    deviceId = DeviceIdManager.getDeviceId(),
                ).unwrap()
            }
    }
}
