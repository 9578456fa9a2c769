/*
 * Runs a Retrofit call through apiRequest and supplies a retry condition tied to one server error
 * string.
 */
package com.ixtefen.sdk.android.payment.ext

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.model.DataResponse
import com.ixtefen.sdk.android.model.apiRequest
import retrofit2.Response

internal suspend inline fun <reified R> retryableCommit(
    noinline action: suspend () -> Response<DataResponse<R>>
): Result<R> {
    return apiRequest(
        retryCondition = { result ->
            return@apiRequest result is Result.Success && result.data.error == "cache_lock_exception"
        },
        action = action
    )
}
