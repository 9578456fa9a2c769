package com.ixtefen.sdk.android.model

object PlatformError {

    /**
     * No activity could be started for the intent
     */
    @JvmField
    val CANNOT_START_ACTIVITY: MSDKError = MSDKError(1100, "Cannot start the activity")
}
