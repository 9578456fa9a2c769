package com.ixtefen.sdk.android.exts

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import retrofit2.Response

/**
 * The body of a successful response; throws SERVER_ERROR for an HTTP error or an empty body.
 */
fun <T> Response<T>.unwrap(): T {
    if (!isSuccessful) {
        throw CommonError.SERVER_ERROR.withCauseMessage("HTTP ${code()} ${message()}")
    }
    return body() ?: throw CommonError.SERVER_ERROR.withCauseMessage("HTTP ${code()} empty body")
}

/**
 * The body of a successful response passed through [transform], as a Result.
 */
inline fun <T, R> Response<T>.unwrap(transform: (T) -> R): Result<R> =
    try {
        Result.Success(transform(unwrap()))
    } catch (e: MSDKError) {
        Result.Failure(e)
    }
