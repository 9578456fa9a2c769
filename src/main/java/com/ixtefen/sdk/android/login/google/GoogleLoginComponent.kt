/*
 * Wires up Google login for platform type 8, the same type as GoogleAuthHandler.platformType. It
 * supplies the auth handler, an un-auth handler and a token owner.
 */
package com.ixtefen.sdk.android.login.google

import android.app.Activity

import androidx.activity.result.ActivityResultCaller

import com.ixtefen.sdk.android.login.LoginComponent
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.handler.LoginTokenOwner
import com.ixtefen.sdk.android.login.handler.LoginUnAuthHandler
import com.ixtefen.sdk.android.model.PlatformType

internal class GoogleLoginComponent : LoginComponent() {

    override val supportPlatformTypes: IntArray = intArrayOf(PlatformType.GOOGLE)

    override fun buildAuthHandler(activity: Activity, activityResultCaller: ActivityResultCaller): LoginAuthHandler {
        return GoogleAuthHandler(activity, activityResultCaller)
    }

    /**
     * This un-auth handler is built from the activity, while
     * GoogleAuthHandler.clearThirdPartySession builds one from the native client.
     */
    override fun buildUnAuthHandler(activity: Activity): LoginUnAuthHandler {
        return GoogleUnAuthHandler(activity)
    }

    override fun buildTokenOwner(activity: Activity): LoginTokenOwner {
        return GoogleTokenOwner()
    }
}
