/*
 * Wires up Facebook login for platform type 3: the auth handler, signing out of Facebook, and the
 * token owner that refreshes a Facebook session.
 */
package com.ixtefen.sdk.android.login.facebook

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.facebook.login.LoginManager
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.login.LoginComponent
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.handler.LoginTokenOwner
import com.ixtefen.sdk.android.login.handler.LoginUnAuthHandler
import com.ixtefen.sdk.android.model.PlatformType

/**
 * Registers Facebook for platform type 3. It builds a fresh auth handler, unauth handler and token
 * owner for each activity that asks for them.
 */
internal class FacebookLoginComponent : LoginComponent() {

    /**
     * Only this one platform type is served, so other types need their own component.
     */
    override val supportPlatformTypes: IntArray = intArrayOf(PlatformType.FACEBOOK)

    override fun buildAuthHandler(activity: Activity, activityResultCaller: ActivityResultCaller): LoginAuthHandler {
        return FacebookAuthHandler(activity, activityResultCaller)
    }

    override fun buildUnAuthHandler(activity: Activity): LoginUnAuthHandler {
        // Logging out of the Facebook SDK is local and cannot report a failure, so sign-out always
        // returns true.
        return object : LoginUnAuthHandler {
            override suspend fun unAuthorize(): Boolean {
                LoginManager.getInstance().logOut()
                return true
            }
        }
    }

    override fun buildTokenOwner(activity: Activity): LoginTokenOwner {
        // The token owner runs in the activity's lifecycle scope, so its work ends along with that
        // scope.
        return FacebookTokenOwner(activity.getLifecycleScope())
    }
}
