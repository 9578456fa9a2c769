/*
 * Calls back when an activity resumes after having been stopped. observe replaces any earlier
 * registration, and stop removes it.
 */
package com.ixtefen.sdk.android.share.handler

import android.app.Activity
import com.ixtefen.sdk.android.lifecycle.ActivityLifecycleCompat
import com.ixtefen.sdk.android.lifecycle.NoOpActivityLifecycleCallbacks

internal class ShareReturnWatcher(private val activity: Activity) {

    private var register: ActivityLifecycleCompat.ActivityLifecycleRegister? = null

    fun observe(onReturn: () -> Unit) {
        stop()
        // Once a stop sets this flag it stays true, so every later resume calls onReturn until
        // stop is called. A resume before any stop does not call it.
        var isInBackground = false
        register = ActivityLifecycleCompat.observeActivityLifecycle(
            activity,
            object : NoOpActivityLifecycleCallbacks() {

                override fun onActivityStopped(activity: Activity) {
                    isInBackground = true
                }

                override fun onActivityResumed(activity: Activity) {
                    if (isInBackground) {
                        onReturn()
                    }
                }
            }
        )
    }

    fun stop() {
        register?.unregister()
        register = null
    }
}
