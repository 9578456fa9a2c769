/*
 * Issues the two guest OAuth calls: trading a stored guest uid and password for an auth token, and
 * registering a new guest from a password. Each companion helper builds the request body, runs the
 * matching interface method inside requestWithDataDome, unwraps the HTTP response and maps any
 * failure with transform.
 */
package com.ixtefen.sdk.android.login.guest.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.datadome.DataDomeApiManager
import com.ixtefen.sdk.android.deviceId.DeviceIdManager
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.BodySignatureProvider
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.api.TokenErrorReason
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.getError
import com.ixtefen.sdk.android.model.DataResponse
import com.ixtefen.sdk.android.model.transform
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.POST

internal interface GuestApi {
    @POST("/api/v2/oauth/guest/token:grant")
    suspend fun grantGuestToken(@Body request: GuestGrantRequest): Response<DataResponse<AuthTokenResponse>>
    @POST("/api/v2/oauth/guest:register")
    suspend fun registerGuest(@Body request: GuestRegisterRequest): Response<DataResponse<GuestRegisterResponse>>

    companion object {
        // A getter, not a stored value, so RetrofitFactory is asked again on every access.
        private val generalRetrofit: Retrofit
            get() = RetrofitFactory.getRetrofit(ApiHostType.OAUTH)
        // Only registration uses this signing instance, and each access constructs a new
        // BodySignatureProvider.
        private val signatureRetrofit: Retrofit
            get() = RetrofitFactory.createSignatureRetrofit(ApiHostType.OAUTH, BodySignatureProvider())

        // Runs the API call through DataDome's request wrapper, catching errors into a Result.
        suspend fun <R> requestWithDataDome(retrofit: Retrofit, block: suspend GuestApi.() -> R): Result<R> {
            return with(DataDomeApiManager) { retrofit.request<GuestApi, R>(block) }
        }

        suspend fun grantGuestToken(uid: String, password: String): Result<AuthTokenResponse> = requestWithDataDome(generalRetrofit) {
            // Because the block's receiver is GuestApi, this resolves to the interface method
            // taking a GuestGrantRequest rather than recursing into this helper. toULong throws
            // for a non-numeric or negative uid, inside the block.
            grantGuestToken(
                GuestGrantRequest(
                    uid = uid.toULong(),
                    password = password,
                    deviceId = DeviceIdManager.getDeviceId(),
                )
            ).unwrap()
        }.transform {
            // The token-specific reason wins, and getError applies only when
            // TokenErrorReason.toError returns null.
            TokenErrorReason.toError(it.error) ?: it.getError()
        }

        suspend fun registerGuest(password: String): Result<GuestRegisterResponse> = requestWithDataDome(signatureRetrofit) {
            registerGuest(GuestRegisterRequest(passKey = password)).unwrap()
        }.transform()
    }
}
