/*
 * Asks the login components registered with PlatformComponentManager to build handlers. The
 * per-platform getters return the first non-null handler that the platform's components build, or
 * null if none does. The getters without a platform type gather handlers from every component as
 * lazy Sequences, so each build happens only when the caller iterates to it.
 */
package com.ixtefen.sdk.android.login.handler

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.component.PlatformComponentManager
import com.ixtefen.sdk.android.login.LoginComponent

object LoginHandlersFactory {

    fun getAuthHandler(
        activity: Activity,
        activityResultCaller: ActivityResultCaller,
        platformType: Int,
    ): LoginAuthHandler? {
        // Component order decides which handler wins when several components for one platform can
        // each build one.
        return PlatformComponentManager.getComponents(platformType, LoginComponent::class)
            .firstNotNullOfOrNull { it.buildAuthHandler(activity, activityResultCaller) }
    }

    fun getUnAuthHandler(activity: Activity, platformType: Int): LoginUnAuthHandler? {
        return PlatformComponentManager.getComponents(platformType, LoginComponent::class)
            .firstNotNullOfOrNull { it.buildUnAuthHandler(activity) }
    }

    fun getUnAuthHandlers(activity: Activity): Sequence<LoginUnAuthHandler> {
        return PlatformComponentManager.getComponents(LoginComponent::class)
            .mapNotNull { component -> component.buildUnAuthHandler(activity) }
    }

    fun getTokenOwner(activity: Activity, platformType: Int): LoginTokenOwner? {
        return PlatformComponentManager.getComponents(platformType, LoginComponent::class)
            .firstNotNullOfOrNull { it.buildTokenOwner(activity) }
    }

    fun getSecondaryLoginAuthHandlers(
        activity: Activity,
        activityResultCaller: ActivityResultCaller,
    ): Sequence<SecondaryLoginAuthHandler> {
        return PlatformComponentManager.getComponents(LoginComponent::class)
            .mapNotNull { component -> component.buildSecondaryLoginAuthHandler(activity, activityResultCaller) }
    }
}
