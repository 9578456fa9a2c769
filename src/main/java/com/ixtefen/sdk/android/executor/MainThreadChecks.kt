/*
 * Detects whether the caller runs on the main looper's thread and, only when debug logging is on,
 * warns with the current thread's name.
 */
package com.ixtefen.sdk.android.executor

import android.os.Looper
import com.ixtefen.sdk.android.log.Logger

fun isMainThread(): Boolean {
    return Looper.myLooper() == Looper.getMainLooper()
}

fun warnIfNotMainThread(api: String) {
    if (!isMainThread() && Logger.isDebugLogEnabled()) {
        Logger.w("$api must be called on the Android main thread, but was called on '${Thread.currentThread().name}'", false)
    }
}
