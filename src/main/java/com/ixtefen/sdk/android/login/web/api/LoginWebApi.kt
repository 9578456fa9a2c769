/*
 * Exchanges an OAuth authorization code for an auth token with a form-encoded POST to the OAuth
 * host. Callers use the companion's exchangeTokenByCode(code). It fetches the device id, calls the
 * Retrofit method with only code and device id so every other field takes its default, and unwraps
 * the response inside runCatchingError to return a Result.
 */
package com.ixtefen.sdk.android.login.web.api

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
import retrofit2.create
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface LoginWebApi {

    @POST("/oauth/token/exchange")
    @FormUrlEncoded
    suspend fun exchangeTokenByCode(
        @Field("grant_type") grantType: String = "authorization_code",
        @Field("code") code: String,
        @Field("device_id") deviceId: String,
        @Field("redirect_uri") redirectUri: String = LoginConstants.REDIRECT_URL,
        @Field("source") source: Int = MetaDataProvider.getChannelSource(),
        @Field("client_id") clientId: String = MetaDataProvider.getAppId(),
        @Field("client_secret") clientSecret: String = MetaDataProvider.getAppKey(),
    ): Response<AuthTokenResponse>

    companion object {

        // This is a getter with no backing field, so create() runs again on every access.
        val retrofit: LoginWebApi
            get() = RetrofitFactory.getRetrofit(ApiHostType.OAUTH).create()

        suspend fun exchangeTokenByCode(code: String): Result<AuthTokenResponse> {
            return runCatchingError {
                // The device id lookup, the request and unwrap all run inside one runCatchingError
                // block, so they share one error path.
                val deviceId = DeviceIdManager.getDeviceId()
                val response = retrofit.exchangeTokenByCode(code = code, deviceId = deviceId)
                response.unwrap()
            }
        }
    }
}
