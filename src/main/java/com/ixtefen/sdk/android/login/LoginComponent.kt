/*
 * Base for a platform's login component. Every platform must build an authorization handler, while
 * the sign-out, secondary-login and token-owner handlers are optional and default to null when a
 * platform does not provide them.
 */
package com.ixtefen.sdk.android.login

import android.app.Activity

import androidx.activity.result.ActivityResultCaller

import com.ixtefen.sdk.android.component.BasePlatformComponent
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.handler.LoginTokenOwner
import com.ixtefen.sdk.android.login.handler.LoginUnAuthHandler
import com.ixtefen.sdk.android.login.handler.SecondaryLoginAuthHandler

abstract class LoginComponent : BasePlatformComponent() {

    abstract fun buildAuthHandler(activity: Activity, activityResultCaller: ActivityResultCaller): LoginAuthHandler

    open fun buildUnAuthHandler(activity: Activity): LoginUnAuthHandler? = null

    open fun buildSecondaryLoginAuthHandler(
        activity: Activity,
        activityResultCaller: ActivityResultCaller,
    ): SecondaryLoginAuthHandler? = null

    open fun buildTokenOwner(activity: Activity): LoginTokenOwner? = null
}
