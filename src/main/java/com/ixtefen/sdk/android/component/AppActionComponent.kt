/*
 * Declares default app lifecycle hooks that an optional handler can override: exiting goes
 * straight to the callback, and an update check reports that nothing was started.
 */
package com.ixtefen.sdk.android.component

import android.app.Activity

/** Optional handler to how to handle the lifecycle of the app. */
public interface AppActionComponent {

    /**
     * Indicates exit action is taken.
     *
     * @param callback invoked to perform the exit action.
     */
    public fun exitApp(activity: Activity, callback: ExitAppCallback) {
        // Reports that no exit dialog was shown, so the caller performs the exit itself.
        callback.exitApp(false)
    }

    /**
     * Check whether there is suggestion for app upgrade.
     *
     * @return `true` if action is taken and [CheckAppUpdateCallback] is expected to be
     *   invoked later, otherwise `false`.
     */
    public fun checkAppUpdate(
        activity: Activity,
        params: CheckAppUpdateParams,
        callback: CheckAppUpdateCallback,
    ): Boolean = false
}
