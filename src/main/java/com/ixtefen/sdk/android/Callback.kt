package com.ixtefen.sdk.android

/**
 * Receives the [Result] of an asynchronous SDK call.
 */
fun interface Callback<T> {
    fun onResult(result: @JvmSuppressWildcards Result<T>)
}
