/*
 * Helpers that chain, branch on and inspect Result values, plus wrappers that run a block and turn
 * any thrown Throwable into a Result.Failure carrying an MSDKError. The chaining helpers act on
 * one branch only and pass the other through unchanged, so calls can be strung together.
 * runCatchingError and runCatchingErrorBlocking both send exceptions through toResult, which sorts
 * them into SDK, network and unknown errors. The collection helpers stop at the first failure.
 */
package com.ixtefen.sdk.android

import com.ixtefen.sdk.android.exts.withCause
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.ExceptionReporter
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLHandshakeException

/**
 * The outcome of an SDK call: a [Success] carrying its data or a [Failure] carrying an [MSDKError].
 */
sealed class Result<out T> {

    class Success<out T>(successValue: T) : Result<T>() {
        val data: T = successValue
    }

    class Failure(commonError: MSDKError) : Result<Nothing>() {
        val error: MSDKError = commonError
    }

    val isSuccess: Boolean
        get() = this is Success

    val isFailed: Boolean
        get() = this is Failure

    /**
     * The data of a Success, null for a Failure.
     */
    fun unwrap(): T? = (this as? Success)?.data

    /**
     * The error of a Failure, null for a Success.
     */
    val errorInfo: MSDKError?
        get() = (this as? Failure)?.error

    inline fun onSuccess(action: (T) -> Unit): Result<T> {
        if (this is Success) {
            action(data)
        }
        return this
    }

    inline fun onFailure(action: (MSDKError) -> Unit): Result<T> {
        if (this is Failure) {
            action(error)
        }
        return this
    }

    companion object {
        @JvmField
        val SUCCESS: Success<String> = Success("")
    }
}

/**
 * The check uses ?:, so a Success whose data is null also falls back to default().
 */
fun <T> Result<T>.unwrapOr(default: () -> T): T = (this as? Result.Success)?.data ?: default()

@MSDKInternalApi
inline fun <R : Any, T> Result<T>.map(transform: (value: T) -> R): Result<R> {
    // A Failure has no value of type T, so it is cast and returned as a Result<R> without calling
    // transform.
    return if (this is Result.Success) Result.Success(transform(data)) else this as Result.Failure
}

@MSDKInternalApi
inline fun <R : Any, T> Result<T>.fold(onSuccess: (value: T) -> R, onFailure: (error: Result.Failure) -> R): R {
    return if (this is Result.Success) onSuccess(data) else onFailure(this as Result.Failure)
}

@MSDKInternalApi
inline fun <R : Any, T> Result<T>.flatMap(transform: (value: T) -> Result<R>): Result<R> {
    return if (this is Result.Success) transform(data) else this as Result.Failure
}

inline fun <T> Result<T>.onFailure(onFailure: (Result.Failure) -> Unit): Result<T> {
    if (this is Result.Failure) {
        onFailure(this)
    }
    return this
}

/**
 * Unlike onFailure, the callback gets only the MSDKError, and the original Result is still
 * returned for chaining.
 */
inline fun <T> Result<T>.flatFailure(onFailure: (MSDKError) -> Unit): Result<T> {
    if (this is Result.Failure) {
        onFailure(this.error)
    }
    return this
}

inline fun <T> Result<T>.onSuccess(onSuccess: (Result.Success<T>) -> Unit): Result<T> {
    if (this is Result.Success) {
        onSuccess(this)
    }
    return this
}

inline fun <T> Result<T>.flatSuccess(onSuccess: (T?) -> Unit): Result<T> {
    if (this is Result.Success) {
        onSuccess(data)
    }
    return this
}

fun <R> runCatchingErrorBlocking(reportError: Boolean = false, block: () -> R): Result<R> =
    try {
        Result.Success(block())
    } catch (e: Throwable) {
        e.toResult(reportError)
    }

/**
 * CancellationException is caught like any other Throwable, so a cancelled block ends here as a
 * Failure instead of rethrowing.
 */
suspend fun <R> runCatchingError(reportError: Boolean = false, block: suspend () -> R): Result<R> =
    try {
        Result.Success(block())
    } catch (e: Throwable) {
        e.toResult(reportError)
    }

/**
 * Reporting happens before classification, so every caught Throwable is reported when reportError
 * is true, whatever error it maps to.
 */
private fun Throwable.toResult(reportError: Boolean): Result.Failure {
    if (reportError) {
        ExceptionReporter.e(this)
    }
    return when {
        this is MSDKError -> Result.Failure(this)
        // A cancellation whose cause is an MSDKError keeps that error. Any other cancellation
        // falls through to UNKNOWN_ERROR.
        this is CancellationException && cause is MSDKError -> Result.Failure(cause as MSDKError)
        // Host lookup and TLS handshake failures map to NETWORK_EXCEPTION and keep only the
        // exception message.
        this is UnknownHostException || this is SSLHandshakeException -> Result.Failure(CommonError.NETWORK_EXCEPTION.withCauseMessage(message))
        else -> Result.Failure(CommonError.UNKNOWN_ERROR.withCause(this))
    }
}

/**
 * Returns null for an empty collection or one with no failures.
 */
fun Collection<Result<*>>.firstFailureOrNull(): Result.Failure? =
    firstOrNull { it is Result.Failure } as? Result.Failure

/**
 * transform runs only when no element failed, and it receives the whole collection. An empty
 * collection always reaches transform.
 */
inline fun <T, R> Collection<Result<T>>.flatMapResults(transform: (Collection<Result<T>>) -> Result<R>): Result<R> {
    return firstFailureOrNull()
        ?: transform(this)
}
