/*
 * Forwards each activity callback as the matching event to a LifecycleRegistry, so an activity
 * that is not a LifecycleOwner can still drive one. It does not check which activity fired, so it
 * must receive only one activity's events, as the filtering wrapper in ActivityLifecycleCompat
 * provides. onActivitySaveInstanceState is not overridden and keeps its inherited behavior.
 */
package com.ixtefen.sdk.android.lifecycle

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry

internal open class LifecycleCallback(private val lifecycleRegistry: LifecycleRegistry) :
    NoOpActivityLifecycleCallbacks() {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onActivityStarted(activity: Activity) {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onActivityResumed(activity: Activity) {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onActivityPaused(activity: Activity) {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    }

    override fun onActivityStopped(activity: Activity) {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    override fun onActivityDestroyed(activity: Activity) {
        // ON_DESTROY is the final event, and nothing here resets the registry, so the owner cannot
        // be reused afterwards.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    }

}
