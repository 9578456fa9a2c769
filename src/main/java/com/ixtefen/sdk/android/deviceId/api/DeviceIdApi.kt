/*
 * Declares the Retrofit calls that get this app a device id from the OAuth host, either new from a
 * DeviceFingerprintData or renewed from an existing id. The companion wraps each call into a
 * Result for callers, and both send the app id from MetaDataProvider.
 */
package com.ixtefen.sdk.android.deviceId.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.model.DataResponse
import com.ixtefen.sdk.android.model.transform
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.utils.MetaDataProvider
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The OAuth server's device id endpoints, in the DataResponse envelope.
 */
interface DeviceIdApi {

    /**
     * The app id goes in the query string while the fingerprint goes as the request body.
     */
    @POST("/api/v1/device-id/generate")
    suspend fun generate(
        @Query("app_id") appId: String,
        @Body fingerprint: DeviceFingerprintData,
    ): Response<DataResponse<DeviceIdResponse>>

    @FormUrlEncoded
    @POST("/api/v1/device-id/refresh")
    suspend fun refresh(
        @Field("app_id") appId: String,
        @Field("device_id") deviceId: String,
    ): Response<DataResponse<DeviceIdResponse>>

    companion object {
        // A getter, so every call asks RetrofitFactory again and builds a fresh proxy.
        private val api: DeviceIdApi
            get() = RetrofitFactory.getRetrofit(ApiHostType.OAUTH).create(DeviceIdApi::class.java)

        suspend fun generateDeviceId(): Result<DeviceIdResponse> =
            runCatchingError { api.generate(MetaDataProvider.getAppId(), DeviceFingerprintData()).unwrap() }.transform()

        suspend fun refreshDeviceId(deviceId: String): Result<DeviceIdResponse> =
            runCatchingError { api.refresh(MetaDataProvider.getAppId(), deviceId).unwrap() }.transform()
    }
}
