/*
 * Adapts the UserIdentificationApi Retrofit service to IUserIdentificationApi for the regions it
 * matches, delegating each call with named arguments.
 */
package com.ixtefen.sdk.android.user.identification.api

import com.ixtefen.sdk.android.model.DataResponse
import com.ixtefen.sdk.android.model.LocaleRegion
import com.ixtefen.sdk.android.user.identification.model.GameRequirementResponse
import com.ixtefen.sdk.android.user.identification.model.UserVerificationInfoResponse
import retrofit2.Response

internal class LegacyUserIdentificationApi(
    private val retrofit: UserIdentificationApi
) : IUserIdentificationApi {
        override fun match(region: String): Boolean {
            // True when LocaleRegion.isRegion accepts region against "vn" or "kr".
            return LocaleRegion.isRegion(region, "vn", "kr")
        }

        override suspend fun getGameRequirement(
            accessToken: String,
            region: String,
            ipCountry: String
        ): Response<DataResponse<GameRequirementResponse>> {
            // The Retrofit Response is returned as is, so the caller must check the HTTP status
            // and body itself.
            return retrofit.getGameRequirement(region = region)
        }

    override suspend fun getUserVerificationInfo(
        region: String,
        accessToken: String
    ): Response<DataResponse<UserVerificationInfoResponse>> {
        // Named arguments keep region and accessToken bound correctly whatever the parameter order
        // of UserIdentificationApi.
        return retrofit.getUserVerificationInfo(region = region, accessToken = accessToken)
    }
}
