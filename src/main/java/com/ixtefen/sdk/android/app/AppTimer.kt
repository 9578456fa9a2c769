package com.ixtefen.sdk.android.app

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Runs a block once on the main thread after a delay, unless cancelled first. The block may
 * suspend: it runs in a coroutine of its own.
 */
class AppTimer {

    private val handler = Handler(Looper.getMainLooper())
    private var task: Runnable? = null

    fun start(delayMs: Long, block: suspend () -> Unit): AppTimer {
        cancel()
        task = Runnable { task = null; MainScope().launch { block() } }.also { handler.postDelayed(it, delayMs) }
        return this
    }

    fun cancel() {
        task?.let { handler.removeCallbacks(it) }
        task = null
    }
}
