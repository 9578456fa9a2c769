package com.ixtefen.sdk.android.app

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs an init action once and hands its result to every observer, before or after it ends.
 */
class AsyncInitializer {

    private val started = AtomicBoolean(false)
    private val result = CompletableDeferred<Result<String>>()

    fun observeInit(coroutineScope: CoroutineScope, callback: Callback<String?>) {
        coroutineScope.launch {
            callback.onResult(result.await())
        }
    }

    /**
     * Runs [block] the first time only; its callback's result completes the init.
     */
    suspend fun initIfNeeded(block: (Callback<String>) -> Unit) {
        if (started.compareAndSet(false, true)) {
            block(Callback { result.complete(it) })
        }
        result.await()
    }
}
