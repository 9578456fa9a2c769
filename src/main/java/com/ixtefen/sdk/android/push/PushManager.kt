/*
 * Push topics through Firebase Cloud Messaging: subscribeTopic reports SUCCESS once the
 * subscription is done, or a failure carrying Firebase's reason.
 */
package com.ixtefen.sdk.android.push

import com.google.firebase.messaging.FirebaseMessaging
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError

object PushManager {

    @JvmStatic
    fun subscribeTopic(topic: String, callback: Callback<String>) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener { task ->
            callback.onResult(
                if (task.isSuccessful) {
                    Result.SUCCESS
                } else {
                    Result.Failure(CommonError.UNKNOWN_ERROR.withCauseMessage(task.exception?.message))
                }
            )
        }
    }
}
