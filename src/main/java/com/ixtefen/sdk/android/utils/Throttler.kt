/*
 * Rate-limits an action so that at most one call per cooldown window succeeds, even across
 * threads.
 */
package com.ixtefen.sdk.android.utils

import android.os.SystemClock

import java.util.concurrent.atomic.AtomicLong

class Throttler(private val cooldownMs: Long = 3000) {
    private val lastInvokeTime = AtomicLong(0)

    fun tryInvoke(): Boolean {
        val now = SystemClock.elapsedRealtime()
        val last = lastInvokeTime.get()
        if (now - last < cooldownMs) return false
        // Of two racing callers, only one wins this swap; the other gets false.
        return lastInvokeTime.compareAndSet(last, now)
    }
}
