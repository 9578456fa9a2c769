/*
 * Registers the web login handler for platform types 1 and 13; GarenaWebAuthHandler tells the two
 * apart itself and builds a separate config for 13.
 */
package com.ixtefen.sdk.android.login.garena

import android.app.Activity

import androidx.activity.result.ActivityResultCaller

import com.ixtefen.sdk.android.login.LoginComponent
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.model.PlatformType

internal class GarenaLoginComponent : LoginComponent() {

    override val supportPlatformTypes: IntArray = intArrayOf(PlatformType.GARENA, PlatformType.EMAIL)

    override fun buildAuthHandler(activity: Activity, activityResultCaller: ActivityResultCaller): LoginAuthHandler {
        return GarenaWebAuthHandler(activity, activityResultCaller)
    }

}
