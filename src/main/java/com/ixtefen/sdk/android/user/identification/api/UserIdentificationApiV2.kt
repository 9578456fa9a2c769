/*
 * Handles the regions that LocaleRegion.isRegion matches against "br" and "cn" by sending them to
 * the V2 endpoints, which take the region as a URL path segment. getImpl only reaches this class
 * when the legacy implementation does not match first.
 */
package com.ixtefen.sdk.android.user.identification.api

import com.ixtefen.sdk.android.model.DataResponse
import com.ixtefen.sdk.android.model.LocaleRegion
import com.ixtefen.sdk.android.user.identification.model.GameRequirementResponse
import com.ixtefen.sdk.android.user.identification.model.UserVerificationInfoResponse

import retrofit2.Response

internal class UserIdentificationApiV2(
    private val retrofit: UserIdentificationApi,
) : IUserIdentificationApi {

    override fun match(region: String): Boolean {
        return LocaleRegion.isRegion(region, "br", "cn")
    }

    override suspend fun getGameRequirement(
        accessToken: String,
        region: String,
        ipCountry: String
    ): Response<DataResponse<GameRequirementResponse>> {
        // The region is lowercased before it is placed in the path, so "BR" becomes "br".
        return retrofit.getGameRequirementV2(
            region = region.lowercase(),
            // ipCountry not supported v2
        )
    }

    override suspend fun getUserVerificationInfo(
        region: String,
        accessToken: String
    ): Response<DataResponse<UserVerificationInfoResponse>> {
        return retrofit.getUserVerificationInfoV2(
            region = region.lowercase(),
            accessToken = accessToken
        )
    }


}
