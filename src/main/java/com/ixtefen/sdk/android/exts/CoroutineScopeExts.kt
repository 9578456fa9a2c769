package com.ixtefen.sdk.android.exts

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The lifecycle scope of the activity behind [context]; a main-thread scope of its own when the
 * context belongs to no activity.
 */
fun getCoroutineScope(context: Context): CoroutineScope {
    var current = context
    while (current is ContextWrapper) {
        if (current is Activity) return current.getLifecycleScope()
        current = current.baseContext
    }
    return CoroutineScope(SupervisorJob() + Dispatchers.Main)
}

fun Activity.getCoroutineScope(): CoroutineScope = getLifecycleScope()
