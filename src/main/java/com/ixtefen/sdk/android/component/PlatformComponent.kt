package com.ixtefen.sdk.android.component

import android.app.Application

/**
 * A part of the SDK found through [ComponentLoader] that serves some platforms.
 */
interface PlatformComponent {
    /**
     * Sets the platform up before the component's first use.
     */
    fun initializePlatform(application: Application) {}
}
