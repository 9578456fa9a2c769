/*
 * Gson model for a server reply that carries a payload, a result code, an error key and an error
 * detail. getCommonError turns the error key into one of the shared CommonError values and ignores
 * code and errorDetail. errorDetail is open so subclasses can override it.
 *
 * Turns a Retrofit call that returns a DataResponse envelope into a Result of its payload.
 * apiRequest runs the action on the IO dispatcher, catches errors into a Result, may repeat the
 * call once, and passes the outcome to transform. transform keeps failures as they are and unwraps
 * a success. A success with no payload becomes a failure whose cause message joins the envelope's
 * code, error and error detail.
 */
package com.ixtefen.sdk.android.model

import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.runCatchingError
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Generic data model for response
 */
open class DataResponse<T> {

    @SerializedName("data")
    var data: T? = null

    /**
     * The result code of the event
     */
    @SerializedName("code")
    var code: Int = -1

    /**
     * An info of the error
     */
    @SerializedName("error")
    @ResponseError
    var error: String = ""

    /**
     * The error detail of the event
     */
    @SerializedName("error_detail")
    open var errorDetail: String = ""

    /**
     * Gets generic error from this response
     */
    val commonError: MSDKError get() {
        // Several keys share a result: "error_param", "error_params" and "error_open_id" all give
        // INVALID_PARAMETERS. Any key not listed falls back to SERVER_ERROR, just as
        // "error_server" does, so this method never returns UNKNOWN_ERROR.
        return when (error) {
            "error_server" -> CommonError.SERVER_ERROR
            "error_param" -> CommonError.INVALID_PARAMETERS
            "error_params" -> CommonError.INVALID_PARAMETERS
            "error_open_id" -> CommonError.INVALID_PARAMETERS
            "error_unusual_ip" -> CommonError.UNUSUAL_IP
            "error_resource_exhausted" -> CommonError.REQUEST_EXCEEDS_LIMIT
            "cpf_limit_reached" -> CommonError.REQUEST_EXCEEDS_LIMIT
            "error_permission_denied" -> CommonError.UNSUPPORTED_OPERATION
            "error_invalid_cfg" -> CommonError.UNSUPPORTED_OPERATION
            "error_not_found" -> CommonError.UNSUPPORTED_OPERATION
            "error_no_policy_region" -> CommonError.UNSUPPORTED_REGION
            else -> CommonError.SERVER_ERROR
        }
    }
}

/**
 * The default error comes from the envelope's commonError, and SERVER_ERROR is used when the
 * transformer yields null.
 */
internal fun <T> Result<DataResponse<T>>.transform(
    errorTransformer: (DataResponse<T>) -> MSDKError? = {
        it.commonError
    },
): Result<T> =
    when (this) {
        is Result.Success ->
            data.data?.let { Result.Success(it) }
                ?: Result.Failure(
                    (errorTransformer(data) ?: CommonError.SERVER_ERROR).let {
                        it
                            .withCauseMessage(
                                listOf(
                                    data.code,
                                    data.error,
                                    data.errorDetail,
                                ).filter {
                                    it.toString().isNotEmpty()
                                }.joinToString(),
                            )
                    },
                )

        is Result.Failure -> this
    }

internal suspend fun <R> apiRequest(
    retryCondition: (Result<DataResponse<R>>) -> Boolean = { false },
    action: suspend () -> Response<DataResponse<R>>,
): Result<R> {
    val request: suspend () -> Result<DataResponse<R>> = {
        runCatchingError {
            withContext(MSDKDispatchers.IO) {
                action().unwrap()
            }
        }
    }

    // A single retry after a one second pause when retryCondition asks for it
    return request()
        .let {
            if (retryCondition(it)) {
                delay(1000L.milliseconds)
                // The second outcome replaces the first even when it is also a failure, and there
                // is no further retry.
                request()
            } else {
                it
            }
        }.transform()
}
