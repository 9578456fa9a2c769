package com.ixtefen.sdk.android.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * The lifecycle of an activity that is no LifecycleOwner itself, driven by its callbacks.
 */
internal abstract class ActivityLifecycleOwner : LifecycleOwner {
    abstract override val lifecycle: LifecycleRegistry
}

/**
 * Starts INITIALIZED; the activity's callbacks move it on.
 */
internal class InitializedActivityLifecycleOwner : ActivityLifecycleOwner() {
    override val lifecycle: LifecycleRegistry = LifecycleRegistry.createUnsafe(this)
}

/**
 * For an activity already finishing or destroyed: DESTROYED from the start.
 */
internal class DestroyedActivityLifecycleOwner : ActivityLifecycleOwner() {
    override val lifecycle: LifecycleRegistry = LifecycleRegistry.createUnsafe(this).apply {
        currentState = Lifecycle.State.CREATED
        currentState = Lifecycle.State.DESTROYED
    }
}
