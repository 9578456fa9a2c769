/*
 * Sends the Play Games code exchange and the recall-token store and lookup requests to the OAuth
 * host as form-encoded posts. The interface declares the Retrofit endpoints, with app, channel and
 * redirect fields defaulted from MetaDataProvider and LoginConstants. The companion wraps each
 * call into a Result. Callers use only the companion functions, since the raw endpoints stay
 * behind the private api property.
 */
package com.ixtefen.sdk.android.login.pgs.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.deviceId.DeviceIdManager
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.pgs.api.response.RecallTokenResponse
import com.ixtefen.sdk.android.login.pgs.model.RetrieveTokenResponse
import com.ixtefen.sdk.android.login.pgs.model.SaveTokenResponse
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.utils.MetaDataProvider
import kotlinx.coroutines.withContext
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

internal interface PlayGamesApi {

    @FormUrlEncoded
    @POST("/oauth/token/pgs/exchange")
    suspend fun exchangeGooglePlayGamesToken(
        @Field("google_auth_code")
        userToken: String,
        @Field("client_id")
        clientId: String = MetaDataProvider.appId,
        @Field("create_grant")
        grant: Boolean,
        @Field("login_scenario")
        scenario: String,
        @Field("device_id")
        deviceId: String,
        @Field("source")
        source: Int = MetaDataProvider.channelSource,
        @Field("redirect_uri")
        redirectUri: String = LoginConstants.REDIRECT_URL
    ): Response<AuthTokenResponse>

    @FormUrlEncoded
    @POST("/oauth/user/store")
    suspend fun saveToken(
        @Field("app_id")
        appId: Int = MetaDataProvider.appIdInt,
        @Field("access_token")
        authToken: String,
        @Field("recall_id")
        recallId: String
    ): Response<SaveTokenResponse>

    @FormUrlEncoded
    @POST("/oauth/user/recall")
    suspend fun retrieveTokens(
        @Field("app_id")
        appId: String = MetaDataProvider.appId,
        @Field("recall_id")
        recallId: String
    ): Response<RetrieveTokenResponse>

    companion object {

        // Builds the service from the OAuth Retrofit instance on every access rather than holding
        // one, so each call goes through RetrofitFactory again.
        private val api: PlayGamesApi
            get() = RetrofitFactory.getRetrofit(ApiHostType.OAUTH).create(PlayGamesApi::class.java)

        // Stores an access token under a recall id on the IO dispatcher; app_id is sent in its
        // integer form here, while the other two endpoints send the string form.
        suspend fun saveToken(
            authToken: String,
            recallId: String,
        ): Result<SaveTokenResponse> = withContext(MSDKDispatchers.IO) {
            api.saveToken(
                authToken = authToken,
                recallId = recallId,
            ).unwrap { it }
        }

        // Looks up the tokens stored under a recall id and keeps only the authTokens list of the
        // body, which may itself be null.
        suspend fun retrieveTokens(
            recallId: String,
        ): Result<List<RecallTokenResponse>?> = withContext(MSDKDispatchers.IO) {
            api.retrieveTokens(recallId = recallId)
                .unwrap { it.authTokens }
        }

        // Unlike the other two calls, this one is not moved to the IO dispatcher here and is
        // wrapped in runCatchingError instead.
        suspend fun exchangeGooglePlayGamesToken(
            userToken: String,
            grant: Boolean,
            scenario: String
        ): Result<AuthTokenResponse?> = runCatchingError {
            api.exchangeGooglePlayGamesToken(
                userToken = userToken,
                grant = grant,
                scenario = scenario,
                deviceId = DeviceIdManager.getDeviceId(),
            ).unwrap()
        }
    }
}
