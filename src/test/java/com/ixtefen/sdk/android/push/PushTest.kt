/*
 * Robolectric tests of push topic subscription and of the notification permission request. Each
 * test makes a call that answers through a callback, then idles the main looper so any work queued
 * on the main thread has run before it reads the answer. The permission test plays the system
 * prompt itself. It takes the started request from the activity's shadow, grants the permission on
 * the application's shadow and feeds back a result intent.
 */
package com.ixtefen.sdk.android.push

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.model.CommonError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PushTest {

    /**
     * Returns what the callback received once the main looper is idle, or null if the callback has
     * not been called by then.
     */
    private fun subscribe(topic: String): Result<String>? {
        var result: Result<String>? = null
        PushManager.subscribeTopic(topic, Callback { result = it })
        ShadowLooper.idleMainLooper()
        return result
    }

    @Test
    fun topicSubscriptionSucceedsForAValidNameOnly() {
        assertEquals(Result.SUCCESS, subscribe("IntegrationTest"))
        // A name with spaces and a '!' is expected to fail with UNKNOWN_ERROR; if it succeeds
        // instead, the cast throws and the test fails.
        assertEquals(CommonError.UNKNOWN_ERROR, (subscribe("not a topic!") as Result.Failure).error)
    }

    @Test
    fun notificationPermissionRequestReportsTheUsersAnswer() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val notifications = LocalNotificationManager(activity)
        // Robolectric grants runtime permissions only when asked to, so the check starts false.
        assertFalse(notifications.isNotificationPermissionGranted())

        var result: Result<String>? = null
        notifications.requestNotificationPermission { result = it }
        ShadowLooper.idleMainLooper()
        // The user allows it in the system prompt.
        val prompt = shadowOf(activity).nextStartedActivityForResult
        // The grant comes before receiveResult, so the permission is already held when the
        // request's answer is handled and when it is checked at the end.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The extras use the key names of the platform's permission request contract, which pairs
        // each permission with the grant code at the same index.
        shadowOf(activity).receiveResult(
            prompt.intent, Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.POST_NOTIFICATIONS))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_GRANTED))
        )

        assertEquals(Result.SUCCESS, result)
        assertTrue(notifications.isNotificationPermissionGranted())
    }
}
