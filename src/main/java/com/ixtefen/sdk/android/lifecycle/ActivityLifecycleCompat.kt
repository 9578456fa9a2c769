/*
 * Attaches a per-activity lifecycle observer. On Android 10 and above the callback is registered
 * on the activity itself; below that it is registered on the application, where it hears every
 * activity. A private wrapper filters events by a key of class name plus hash code, so the
 * observer sees only its own activity, and it unregisters itself once that activity is destroyed.
 * Callers get the wrapper back as an ActivityLifecycleRegister so they can detach it earlier.
 */
package com.ixtefen.sdk.android.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK

object ActivityLifecycleCompat {

    fun observeActivityLifecycle(
        activity: Activity,
        observer: Application.ActivityLifecycleCallbacks
    ): ActivityLifecycleRegister {
        // The key has the form "com.example.MainActivity:12345" and is rebuilt the same way in
        // every callback below, so both places must stay in step.
        val wrapper = ActivityLifecycleCallbackWrapper(
            activity::class.qualifiedName.orEmpty() + ":" + activity.hashCode(),
            observer
        ) {
            // Unregistration must mirror the registration below, using the same target for the
            // same Android version, or the callback would stay attached.
            if (BuildEnv.Version.isAndroid10orAbove()) {
                activity.unregisterActivityLifecycleCallbacks(it)
            } else {
                MSDK.application.unregisterActivityLifecycleCallbacks(it)
            }
        }
        if (BuildEnv.Version.isAndroid10orAbove()) {
            activity.registerActivityLifecycleCallbacks(wrapper)
        } else {
            MSDK.application.registerActivityLifecycleCallbacks(wrapper)
        }
        return wrapper
    }

    /**
     * Handle returned to callers so they can stop observation before the activity is destroyed.
     */
    interface ActivityLifecycleRegister {
        fun unregister()
    }

    private class ActivityLifecycleCallbackWrapper(
        private val key: String,
        private val observer: Application.ActivityLifecycleCallbacks,
        private var unregisterAction: ((ActivityLifecycleCallbackWrapper) -> Unit)?
    ) : Application.ActivityLifecycleCallbacks, ActivityLifecycleRegister {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // This filter matters on older versions, where the application delivers every
            // activity's events to this wrapper.
            if (key == activity::class.qualifiedName.orEmpty() + ":" + activity.hashCode()) {
                observer.onActivityCreated(activity, savedInstanceState)
            }
        }

        override fun onActivityStarted(activity: Activity) {
            if (key == activity::class.qualifiedName.orEmpty() + ":" + activity.hashCode()) {
                observer.onActivityStarted(activity)
            }
        }

        override fun onActivityResumed(activity: Activity) {
            if (key == activity::class.qualifiedName.orEmpty() + ":" + activity.hashCode()) {
                observer.onActivityResumed(activity)
            }
        }

        override fun onActivityPaused(activity: Activity) {
            if (key == activity::class.qualifiedName.orEmpty() + ":" + activity.hashCode()) {
                observer.onActivityPaused(activity)
            }
        }

        override fun onActivityStopped(activity: Activity) {
            if (key == activity::class.qualifiedName.orEmpty() + ":" + activity.hashCode()) {
                observer.onActivityStopped(activity)
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            if (key == activity::class.qualifiedName.orEmpty() + ":" + activity.hashCode()) {
                observer.onActivitySaveInstanceState(activity, outState)
            }
        }

        override fun onActivityDestroyed(activity: Activity) {
            if (key == activity::class.qualifiedName.orEmpty() + ":" + activity.hashCode()) {
                // finally detaches the wrapper even if the observer throws during destroy.
                try {
                    observer.onActivityDestroyed(activity)
                } finally {
                    unregister()
                }
            }
        }

        override fun unregister() {
            // unregisterAction is nulled after its first use, so a second call, such as a manual
            // unregister after destruction, does nothing.
            unregisterAction?.let { it(this); unregisterAction = null }
        }
    }
}
