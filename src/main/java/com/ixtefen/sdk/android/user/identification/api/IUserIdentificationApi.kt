/*
 * Internal contract for region-scoped identification endpoints: match tells whether an
 * implementation serves a region, and the two suspend calls return raw Retrofit responses that
 * wrap DataResponse payloads for game requirements and verification info.
 */
package com.ixtefen.sdk.android.user.identification.api

import com.ixtefen.sdk.android.model.DataResponse
import com.ixtefen.sdk.android.user.identification.model.GameRequirementResponse
import com.ixtefen.sdk.android.user.identification.model.UserVerificationInfoResponse
import retrofit2.Response

internal interface IUserIdentificationApi {
    fun match(region: String): Boolean
    suspend fun getGameRequirement(
        accessToken: String,
        region: String,
        ipCountry: String
    ): Response<DataResponse<GameRequirementResponse>>

    suspend fun getUserVerificationInfo(
        region: String,
        accessToken: String
    ): Response<DataResponse<UserVerificationInfoResponse>>
}
