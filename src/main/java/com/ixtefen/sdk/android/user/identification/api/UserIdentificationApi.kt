/*
 * Declares the identity-verification endpoints as Retrofit suspend calls, and the companion turns
 * them into Result values for callers. The caller's region goes through
 * LocaleRegion.normalizedRegion. getImpl then picks an IUserIdentificationApi implementation,
 * which maps the request onto one of the endpoint versions below. The raw Response is unwrapped
 * and its errors are mapped with getError. Empty fields in a successful body are filled with
 * defaults, and both public calls fail fast when there is no active login token.
 */
package com.ixtefen.sdk.android.user.identification.api

import androidx.annotation.VisibleForTesting
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.getActiveToken
import com.ixtefen.sdk.android.login.model.getError
import com.ixtefen.sdk.android.model.DataResponse
import com.ixtefen.sdk.android.model.LocaleRegion
import com.ixtefen.sdk.android.model.transform
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.user.identification.model.GameRequirementResponse
import com.ixtefen.sdk.android.user.identification.model.UserVerificationInfoResponse
import com.ixtefen.sdk.android.utils.MetaDataProvider

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Each method's app_id defaults to MetaDataProvider.getAppIdInt(), read at call time, so
 * implementations pass only the region, the token and, for V3, the IP region.
 */
internal interface UserIdentificationApi {
    @GET("/api/v1/game/local-requirement")
    suspend fun getGameRequirement(
        @Query("app_id") appId: Int = MetaDataProvider.getAppIdInt(),
        @Query("region") region: String
    ): Response<DataResponse<GameRequirementResponse>>

    /**
     * The V2 endpoints put the region in the URL path instead of a query parameter.
     */
    @GET("/api/v1/id-verification/{region}/configuration")
    suspend fun getGameRequirementV2(
        @Path("region") region: String,
        @Query("app_id") appId: Int = MetaDataProvider.getAppIdInt()
    ): Response<DataResponse<GameRequirementResponse>>

    @GET("/api/v1/id-verification/configuration")
    suspend fun getGameRequirementV3(
        @Query("app_id") appId: Int = MetaDataProvider.getAppIdInt(),
        @Query("access_token") accessToken: String,
        @Query("region") region: String,
        @Query("ip_region") ipCountry: String
    ): Response<DataResponse<GameRequirementResponse>>

    @GET("/api/v1/game/local-requirement/user-info")
    suspend fun getUserVerificationInfo(
        @Query("app_id") appId: Int = MetaDataProvider.getAppIdInt(),
        @Query("region") region: String,
        @Query("access_token") accessToken: String
    ): Response<DataResponse<UserVerificationInfoResponse>>

    @GET("/api/v1/id-verification/{region}/user/general-info")
    suspend fun getUserVerificationInfoV2(
        @Path("region") region: String,
        @Query("app_id") appId: Int = MetaDataProvider.getAppIdInt(),
        @Query("access_token") accessToken: String,
    ): Response<DataResponse<UserVerificationInfoResponse>>

    companion object {
        // This is a custom getter, so every read calls RetrofitFactory.getRetrofit and create
        // again, and getImpl reads it up to three times per call.
        private val retrofit: UserIdentificationApi
            get() = RetrofitFactory.getRetrofit(host = ApiHostType.OAUTH)
                .create(UserIdentificationApi::class.java)

        // Picks the first implementation matching the region, falling back to V3
        @VisibleForTesting
        internal fun getImpl(region: String): IUserIdentificationApi {
            // List order decides ties: a region matched by both the legacy implementation and V2
            // goes to the legacy one.
            val impl = listOf(LegacyUserIdentificationApi(retrofit), UserIdentificationApiV2(retrofit))
                .firstOrNull { it.match(region) }

            return impl ?: UserIdentificationApiV3(retrofit)
        }

        suspend fun getGameRequirement(
            region: String, ipCountry: String
        ): Result<GameRequirementResponse> {
            // A missing or empty token returns INVALID_TOKEN before any request is made.
            val token = getActiveToken()?.accessToken
            if (token.isNullOrEmpty()) {
                return Result.Failure(LoginError.INVALID_TOKEN)
            }
            // The normalized value is reused to pick the implementation, in the request and as the
            // policyRegion fallback, so all three agree.
            val finalRegion = LocaleRegion.normalizedRegion(region)
            // Anything thrown by the request or by unwrap ends up in the Result, with the error
            // mapped through getError.
            val result = runCatchingError {
                getImpl(finalRegion).getGameRequirement(
                    accessToken = token,
                    region = finalRegion,
                    ipCountry = ipCountry,
                ).unwrap()
            }.transform { it.getError() }
            return when (result) {
                is Result.Success -> {
                    val response = result.data
                    // The response object is changed in place: if the server sends an empty
                    // policyRegion and the normalized region is "br", the caller sees "br".
                    response.policyRegion =
                        response.policyRegion.ifEmpty { finalRegion }
                    Result.Success(response)
                }
                is Result.Failure -> result
            }
        }

        suspend fun getUserVerificationInfo(
            region: String
        ): Result<UserVerificationInfoResponse> {
            val token = getActiveToken()?.accessToken
            if (token.isNullOrEmpty()) {
                return Result.Failure(LoginError.INVALID_TOKEN)
            }
            val result = runCatchingError {
                // Here normalization runs inside the wrapped block, unlike in getGameRequirement.
                val finalRegion = LocaleRegion.normalizedRegion(region)
                getImpl(finalRegion).getUserVerificationInfo(
                    region = finalRegion,
                    accessToken = token
                ).unwrap()
            }.transform { it.getError() }
            return when (result) {
                is Result.Success -> {
                    val response = result.data
                    // An empty status is derived from hasIdentified, where true gives
                    // "VERIFIED_SUCCESS" and false gives "UNVERIFIED". A non-empty status from the
                    // server is kept as is.
                    response.verificationStatus =
                        response.verificationStatus.ifEmpty {
                            if (response.hasIdentified) "VERIFIED_SUCCESS"
                            else "UNVERIFIED"
                        }
                    Result.Success(response)
                }
                is Result.Failure -> result
            }
        }
    }
}
