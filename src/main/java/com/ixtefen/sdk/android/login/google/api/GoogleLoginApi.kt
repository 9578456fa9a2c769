/*
 * Trades a Google ID token for an OAuth token on the OAuth host, as FacebookLoginApi does for a
 * Facebook token.
 */
package com.ixtefen.sdk.android.login.google.api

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

/**
 * Declares the Retrofit form POST that exchanges a Google ID token. The companion builds the
 * service on the OAuth host, supplies the device id, and returns the response, unwrapped inside
 * runCatchingError, as a Result.
 */
internal interface GoogleLoginApi {
    /**
     * The values are form-encoded. The default arguments are taken from MetaDataProvider again on
     * each call, not once, so a changed channel source or app key is picked up at the next call.
     */
    @FormUrlEncoded
    @POST("/oauth/token/google/exchange")
    suspend fun exchangeGoogleToken(
        @Field("google_id_token") idToken: String,
        @Field("redirect_uri") redirectUri: String = LoginConstants.REDIRECT_URL,
        @Field("source") source: Int = MetaDataProvider.getChannelSource(),
        @Field("client_id") clientId: String = MetaDataProvider.getAppId(),
        @Field("client_secret") clientSecret: String = MetaDataProvider.getAppKey(),
        @Field("create_grant") grant: Boolean,
        @Field("login_scenario") scenario: String,
        @Field("device_id") deviceId: String,
    ): Response<AuthTokenResponse>

    companion object {
        // The getter asks RetrofitFactory for the OAuth host's Retrofit and creates the service
        // anew on each access.
        private val retrofit: GoogleLoginApi
            get() = RetrofitFactory.getRetrofit(ApiHostType.OAUTH).create(GoogleLoginApi::class.java)

        // Callers give only the ID token, the grant flag and the scenario string. The redirect
        // URI, source, client id and secret come from the defaults.
        suspend fun exchangeGoogleToken(idToken: String, grant: Boolean, scenario: String): Result<AuthTokenResponse> =
            runCatchingError {
                // The device id is read at the time of the call, so the request carries whatever
                // DeviceIdManager reports at that moment.
                retrofit.exchangeGoogleToken(
                    idToken, grant = grant, scenario = scenario,
                    deviceId = DeviceIdManager.getDeviceId(),
                ).unwrap()
            }
    }
}
