/*
 * Contract for suspendable work on an activity once a session restore finishes.
 */
package com.ixtefen.sdk.android.login.handler

import android.app.Activity

interface PostRestoreLoginHandler {
    /**
     * This function is called after restoring the login session.
     */
    suspend fun onRestoreLogin(activity: Activity)
}
