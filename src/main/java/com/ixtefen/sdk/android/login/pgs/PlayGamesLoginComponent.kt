/*
 * Wires up Google Play Games login for platform type 14, and starts the Play Games SDK when the
 * platform is first used.
 */
package com.ixtefen.sdk.android.login.pgs

import android.app.Activity
import android.app.Application
import androidx.activity.result.ActivityResultCaller
import com.google.android.gms.games.PlayGamesSdk
import com.ixtefen.sdk.android.login.LoginComponent
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.model.PlatformType

internal class PlayGamesLoginComponent : LoginComponent() {

    override val supportPlatformTypes: IntArray = intArrayOf(PlatformType.GOOGLE_PLAY_GAMES)

    override fun initializePlatform(application: Application) {
        PlayGamesSdk.initialize(application)
    }

    override fun buildAuthHandler(activity: Activity, activityResultCaller: ActivityResultCaller): LoginAuthHandler {
        return PlayGamesAuthHandler(activity)
    }
}
