/*
 * Supplies a LifecycleOwner for any activity. Activities that already are one are returned as they
 * are; others get an owner cached under a class-name-and-hash key and driven by LifecycleCallback
 * events. As an activity callback itself, the monitor moves owners to CREATED and drops cache
 * entries on destroy.
 */
package com.ixtefen.sdk.android.lifecycle

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.ConcurrentHashMap

internal object ActivityLifecycleMonitor : NoOpActivityLifecycleCallbacks() {

    private val owners = ConcurrentHashMap<String, ActivityLifecycleOwner>()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        (getLifecycleOwner(activity) as? ActivityLifecycleOwner)?.takeIf {
            it.lifecycle.currentState == Lifecycle.State.INITIALIZED
        }?.let {
            it.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        owners.remove(activity::class.qualifiedName.orEmpty() + ":" + activity.hashCode())
    }

    fun getLifecycleOwner(
        activity: Activity,
    ): LifecycleOwner {
        return if (activity is LifecycleOwner) {
            activity
        } else {
            // The key format must match the one used in onActivityDestroyed, or entries would
            // never be removed.
            owners[activity::class.qualifiedName.orEmpty() + ":" + activity.hashCode()]
                ?: if (!activity.isDestroyed && !activity.isFinishing) {
                    InitializedActivityLifecycleOwner().apply {
                        owners[activity::class.qualifiedName.orEmpty() + ":" + activity.hashCode()] = this
                        ActivityLifecycleCompat.observeActivityLifecycle(
                            activity, LifecycleCallback(lifecycle)
                        )
                    }
                } else {
                    DestroyedActivityLifecycleOwner()
                }
        }
    }

}
