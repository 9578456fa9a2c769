/*
 * Lets a started activity hand an ActivityResult to a callback registered by whoever started it.
 * startActivityForResult stores the callback under an id in the intent. finish(result) then looks
 * it up through the activity's own intent and invokes it. The lookup only works if the activity
 * receives the same intent the callback was registered on.
 */
package com.ixtefen.sdk.android.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.app.AppCompatActivity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.startActivityWithResult

abstract class CompatActivity : AppCompatActivity() {
    fun finish(result: ActivityResult) {
        // The finally block makes the activity finish even if the callback throws.
        try {
            ActivityResultCallbackRegistry.setResult(this, result)
        } finally {
            finish()
        }
    }

    fun cancel() {
        finish(ActivityResult(Activity.RESULT_CANCELED, null))
    }

    companion object {
        fun startActivityForResult(
            context: Context,
            intent: Intent,
            callback: ActivityResultCallback<ActivityResult>,
        ): Result<String> {
            // Non-activity contexts start the target without registering, so callback is never
            // invoked for them.
            if (context !is Activity) {
                return context.startActivityWithResult(intent)
            }
            ActivityResultCallbackRegistry.register(intent, callback)
            val result = context.startActivityWithResult(intent)
            // A failed launch would leave the callback in the map with nothing to take it, so it
            // is removed.
            if (result is Result.Failure) {
                ActivityResultCallbackRegistry.unregister(intent)
            }
            return result
        }

        /**
         * The same start, called on the activity that waits for the result.
         */
        fun Activity.startActivityForResult(
            intent: Intent,
            callback: ActivityResultCallback<ActivityResult>,
        ): Result<String> = startActivityForResult(this, intent, callback)
    }

    /**
     * Note that this class wouldn't be protected in case it is confusing to caller to who uses
     * [Activity.finish] or [CompatActivity.finish] when invoking finish related logic across
     * different classes.
     *
     * And, the main purpose is to move callback related logic from [finish] here to better
     * organize related logics in one place.
     */
    object ActivityResultCallbackRegistry :
        ActivityCallbackRegistry<ActivityResult, Unit>() {
        fun register(intent: Intent, callback: ActivityResultCallback<ActivityResult>) {
            super.register(intent) { callback.onActivityResult(it) }
        }

        /**
         * Taking the callback removes it, so a second finish(result) on the same activity invokes
         * nothing.
         */
        fun setResult(activity: Activity, result: ActivityResult) {
            takeCallback(activity.intent)?.invoke(result)
        }
    }
}
