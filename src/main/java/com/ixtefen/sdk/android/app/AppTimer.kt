package com.ixtefen.sdk.android.app

import android.os.Handler
import android.os.Looper

/**
 * Runs a block once on the main thread after a delay, unless cancelled first.
 */
class AppTimer {

    private val handler = Handler(Looper.getMainLooper())
    private var task: Runnable? = null

    fun start(delayMs: Long, block: () -> Unit): AppTimer {
        cancel()
        task = Runnable { task = null; block() }.also { handler.postDelayed(it, delayMs) }
        return this
    }

    fun cancel() {
        task?.let { handler.removeCallbacks(it) }
        task = null
    }
}
