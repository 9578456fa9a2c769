package com.ixtefen.sdk.android.app

import android.app.Application
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.lifecycle.ActivityLifecycleMonitor

/**
 * The app's Application, declared in the manifest: it hands itself to [MSDK] as the app starts,
 * before any activity or SDK call, and lets ActivityLifecycleMonitor follow every activity.
 */
open class MSDKApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        MSDK.application = this
        registerActivityLifecycleCallbacks(ActivityLifecycleMonitor)
    }
}
