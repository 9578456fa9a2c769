/*
 * Waits for the first launcher activity to be created, then hands it to an init action run through
 * an AsyncInitializer on the main thread. observeInit lets callers follow the outcome on their own
 * coroutine scope. initOnCreated must be called before the launcher activity is created, because
 * the listener only sees activities created after it is registered.
 */
package com.ixtefen.sdk.android.activity

import android.app.Activity
import android.os.Bundle
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.app.AsyncInitializer
import com.ixtefen.sdk.android.exts.isLauncherActivity
import com.ixtefen.sdk.android.lifecycle.NoOpActivityLifecycleCallbacks
import com.ixtefen.sdk.android.log.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Runs the initializer once the launcher activity is created.
 */
class LauncherActivityInitializer {
    private val initializer = AsyncInitializer()

    fun observeInit(coroutineScope: CoroutineScope, callback: Callback<String?>) {
        initializer.observeInit(coroutineScope, callback)
    }

    fun initOnCreated(initAction: (Activity, Callback<String>) -> Unit) {
        val activityLifecycle = object : NoOpActivityLifecycleCallbacks() {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Non-launcher activities leave the listener in place, so it keeps waiting until a
                // launcher activity appears.
                val isLauncher = activity.isLauncherActivity()
                Logger.i("${activity::class.qualifiedName.orEmpty()} is Launcher: $isLauncher")
                if (isLauncher) {
                    // Unregistering first means later launcher activities, such as a recreated
                    // one, do not trigger init again through this listener.
                    MSDK.application.unregisterActivityLifecycleCallbacks(this)
                    initIfNeeded(activity, initAction)
                }
            }
        }

        MSDK.application.registerActivityLifecycleCallbacks(activityLifecycle)
    }

    /**
     * Runs [initAction] through the initializer on the main thread.
     */
    private fun initIfNeeded(activity: Activity, initAction: (Activity, Callback<String>) -> Unit) {
        // Lifecycle callbacks arrive on the main thread, so Dispatchers.Main.immediate starts the
        // block right away instead of posting it.
        GlobalScope.launch(Dispatchers.Main.immediate) {
            initializer.initIfNeeded() {
                initAction(activity, it)
            }
        }
    }
}
