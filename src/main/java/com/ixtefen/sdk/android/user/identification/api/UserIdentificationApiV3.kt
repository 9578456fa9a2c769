/*
 * Serves as the fallback implementation when no region-specific one matches, so match always
 * returns true. Requirement lookups go to the V3 configuration endpoint with token, region and IP
 * region as query parameters. User info reuses the V2 general-info endpoint.
 */
package com.ixtefen.sdk.android.user.identification.api

import com.ixtefen.sdk.android.model.DataResponse
import com.ixtefen.sdk.android.user.identification.model.GameRequirementResponse
import com.ixtefen.sdk.android.user.identification.model.UserVerificationInfoResponse

import retrofit2.Response

internal class UserIdentificationApiV3(
    private val retrofit: UserIdentificationApi,
) : IUserIdentificationApi {

    override fun match(region: String): Boolean = true

    override suspend fun getGameRequirement(
        accessToken: String,
        region: String,
        ipCountry: String
    ): Response<DataResponse<GameRequirementResponse>> {
        return retrofit.getGameRequirementV3(
            region = region,
            ipCountry = ipCountry,
            accessToken = accessToken
        )
    }

    override suspend fun getUserVerificationInfo(
        region: String,
        accessToken: String
    ): Response<DataResponse<UserVerificationInfoResponse>> {
        // The region is lowercased here because it becomes a URL path segment, whereas the V3
        // requirement call passes it unchanged as a query parameter.
        return retrofit.getUserVerificationInfoV2(
            region = region.lowercase(),
            accessToken = accessToken
        )
    }

}
