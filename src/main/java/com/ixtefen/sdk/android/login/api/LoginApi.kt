/*
 * The OAuth server's token calls: inspect a token, refresh it, end its session, and list the
 * login platforms the app offers. Each companion helper runs its call inside runCatchingError and
 * gives a Result; the token calls answer with an "error" code when they refuse. A refused
 * inspection fails with that code as its message.
 */
package com.ixtefen.sdk.android.login.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.deviceId.DeviceIdManager
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.toAuthToken
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.DataResponse
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.model.transform
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.utils.MetaDataProvider
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface LoginApi {

    @GET("/oauth/token/inspect")
    suspend fun inspect(
        @Query("access_token") accessToken: String,
        @Query("client_id") clientId: String = MetaDataProvider.getAppId(),
    ): Response<AuthTokenResponse>

    @FormUrlEncoded
    @POST("/oauth/token/refresh")
    suspend fun refresh(
        @Field("refresh_token") refreshToken: String,
        @Field("device_id") deviceId: String,
        @Field("grant_type") grantType: String = "refresh_token",
        @Field("client_id") clientId: String = MetaDataProvider.getAppId(),
        @Field("client_secret") clientSecret: String = MetaDataProvider.getAppKey(),
    ): Response<RefreshTokenResponse>

    @FormUrlEncoded
    @POST("/oauth/logout")
    suspend fun logout(
        @Field("access_token") accessToken: String,
        @Field("refresh_token") refreshToken: String,
        @Field("client_id") clientId: String = MetaDataProvider.getAppId(),
    ): Response<AuthTokenResponse>

    @GET("/api/v1/oauth/login/platforms")
    suspend fun platforms(
        @Query("app_id") appId: Int = MetaDataProvider.getAppIdInt(),
        @Query("source") source: Int = MetaDataProvider.getChannelSource(),
    ): Response<DataResponse<List<Int>>>

    /**
     * A refreshed token belongs to the platform the refreshing login is for.
     */
    class RefreshTokenResponse : AuthTokenResponse() {
        fun toAuthToken(loginParams: LoginParams): AuthToken =
            (toAuthToken(loginParams.platformType, LoginError.REFRESH_TOKEN_FAILED) as Result.Success).data
    }

    companion object {
        private val retrofit: LoginApi
            get() = RetrofitFactory.getRetrofit(ApiHostType.OAUTH).create(LoginApi::class.java)

        suspend fun getAvailableLoginPlatforms(): Result<List<Int>> =
            runCatchingError { retrofit.platforms().unwrap() }.transform()

        suspend fun inspectToken(accessToken: String): Result<AuthTokenResponse> = runCatchingError {
            retrofit.inspect(accessToken).unwrap()
        }.let { result ->
            val error = (result as? Result.Success)?.data?.error
            if (error.isNullOrEmpty()) result else Result.Failure(MSDKError(CommonError.SERVER_ERROR.code, error))
        }

        // A reply with an error code or without a token fails, so a success always converts.
        suspend fun refreshToken(refreshToken: String): Result<RefreshTokenResponse> = runCatchingError {
            retrofit.refresh(refreshToken, DeviceIdManager.getDeviceId()).unwrap()
        }.let { result ->
            val response = (result as? Result.Success)?.data ?: return@let result
            when {
                !response.error.isNullOrEmpty() ->
                    Result.Failure(TokenErrorReason.toError(response.error) ?: LoginError.REFRESH_TOKEN_FAILED)
                response.accessToken.isEmpty() -> Result.Failure(LoginError.REFRESH_TOKEN_FAILED)
                else -> result
            }
        }

        // The session is over once the server no longer knows the token.
        suspend fun logout(accessToken: String, refreshToken: String): Result<String> = runCatchingError {
            retrofit.logout(accessToken, refreshToken).unwrap()
        }.let { result ->
            val error = (result as? Result.Success)?.data?.error
            when {
                result is Result.Failure -> result
                error.isNullOrEmpty() -> Result.SUCCESS
                else -> Result.Failure(TokenErrorReason.toError(error) ?: LoginError.INVALID_LOGIN_STATUS)
            }
        }
    }
}
