/*
 * Runs queued Runnables when the exact-alarm permission state change broadcast arrives. The
 * companion holds one receiver instance. The first register call creates it, registers it on the
 * given activity and unregisters it when that activity is destroyed. Later calls only add their
 * action to its queue.
 */
package com.ixtefen.sdk.android.push

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.ixtefen.sdk.android.exts.whenDestroy
import com.ixtefen.sdk.android.log.Logger

class NotificationPermissionResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED") {
            // Run the actions that were waiting for the exact alarm permission state change
            pendingActions.forEach { it.run() }
            // Clearing after the run makes each action fire at most once; a later broadcast runs
            // only actions added since.
            pendingActions.clear()
        } else {
            Logger.e("Received unknown broadcast action in NotificationReceiver: ${intent.action}")
        }
    }

    companion object {
        private var receiver: NotificationPermissionResultReceiver? = null
        fun register(activity: Activity, action: Runnable) {
            var receiver = receiver
            if (receiver == null) {
                receiver = NotificationPermissionResultReceiver()
                activity.registerReceiver(
                    receiver,
                    IntentFilter("android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED")
                )
                // Destroying this activity unregisters the receiver and nulls the shared field, so
                // the next register call builds and registers a new one.
                activity.whenDestroy { unregister(activity) }
                NotificationPermissionResultReceiver.receiver = receiver
            }
            receiver.pendingActions.add(action)
        }

        private fun unregister(activity: Activity) {
            val receiver = receiver
            if (receiver != null) {
                activity.unregisterReceiver(receiver)
                NotificationPermissionResultReceiver.receiver = null
            }
        }
    }

    private val pendingActions = mutableListOf<Runnable>()

}
