/*
 * Turns a Retrofit call that returns a DataResponse envelope into a Result of its payload.
 * apiRequest runs the action on the IO dispatcher, catches errors into a Result, may repeat the
 * call once, and passes the outcome to transform. transform keeps failures as they are and unwraps
 * a success. A success with no payload becomes a failure whose cause message joins the envelope's
 * code, error and error detail.
 */
package com.ixtefen.sdk.android.model

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.runCatchingError
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import retrofit2.Response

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
    retryIf: (Result<DataResponse<R>>) -> Boolean = { false },
    action: suspend () -> Response<DataResponse<R>>,
): Result<R> {
    val request: suspend () -> Result<DataResponse<R>> = {
        runCatchingError {
            withContext(MSDKDispatchers.IO) {
                action().unwrap()
            }
        }
    }

    // A single retry after a one second pause when retryIf asks for it
    return request()
        .let {
            if (retryIf(it)) {
                delay(1000L.milliseconds)
                // The second outcome replaces the first even when it is also a failure, and there
                // is no further retry.
                request()
            } else {
                it
            }
        }.transform()
}
