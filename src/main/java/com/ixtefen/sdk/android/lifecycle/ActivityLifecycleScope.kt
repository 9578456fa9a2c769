/*
 * Gives any Activity the coroutine scope of the lifecycle owner that ActivityLifecycleMonitor
 * keeps for it.
 */
package com.ixtefen.sdk.android.lifecycle

import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import androidx.lifecycle.lifecycleScope as ownerLifecycleScope

/**
 * A scope cancelled when the activity is destroyed.
 */
val Activity.lifecycleScope: CoroutineScope
    /**
     * The JvmName lets Java callers use lifecycleScopeOf, so this getter doesn't clash with
     * getLifecycleScope below.
     */
    @JvmName("lifecycleScopeOf") get() = getLifecycleScope()

fun Activity.getLifecycleScope(): CoroutineScope =
    ActivityLifecycleMonitor.getLifecycleOwner(this).ownerLifecycleScope
