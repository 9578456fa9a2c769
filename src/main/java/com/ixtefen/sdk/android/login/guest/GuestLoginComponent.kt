/*
 * Wires up guest login for platform type 4.
 */
package com.ixtefen.sdk.android.login.guest

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.login.LoginComponent
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.model.PlatformType

/**
 * Registers guest login for platform type 4. It supplies only an auth handler, which is built anew
 * for each activity.
 */
internal class GuestLoginComponent : LoginComponent() {

    override val supportPlatformTypes: IntArray = intArrayOf(PlatformType.GUEST)

    /**
     * The ActivityResultCaller is not used, because guest login opens no screen.
     */
    override fun buildAuthHandler(activity: Activity, activityResultCaller: ActivityResultCaller): LoginAuthHandler {
        return GuestAuthHandler(activity)
    }
}
