/*
 * Notification permission of the app. From Android 13 posting notifications needs the runtime
 * permission POST_NOTIFICATIONS, which requestNotificationPermission asks the user for; below 13
 * notifications are on unless the user turned them off in the settings, where no prompt exists.
 */
package com.ixtefen.sdk.android.push

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.requestForPermissions
import com.ixtefen.sdk.android.model.CommonError

class LocalNotificationManager(private val activity: Activity) {

    fun isNotificationPermissionGranted(): Boolean =
        NotificationManagerCompat.from(activity).areNotificationsEnabled() &&
            (!BuildEnv.Version.isAndroid13orAbove() ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

    /**
     * SUCCESS once notifications may be posted, USER_DENIED_REQUEST otherwise.
     */
    fun requestNotificationPermission(callback: Callback<String>) {
        if (isNotificationPermissionGranted() || !BuildEnv.Version.isAndroid13orAbove()) {
            callback.onResult(toResult(isNotificationPermissionGranted()))
            return
        }
        // The answer is read back from the system, so a dismissed prompt counts as denied.
        activity.requestForPermissions(Manifest.permission.POST_NOTIFICATIONS) {
            callback.onResult(toResult(isNotificationPermissionGranted()))
        }
    }

    private fun toResult(granted: Boolean): Result<String> =
        if (granted) Result.SUCCESS else Result.Failure(CommonError.USER_DENIED_REQUEST)
}
