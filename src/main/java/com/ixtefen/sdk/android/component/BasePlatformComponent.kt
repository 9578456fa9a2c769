package com.ixtefen.sdk.android.component

import com.ixtefen.sdk.android.PlatformMatcher

/**
 * A [PlatformComponent] serving the platform types it lists.
 */
abstract class BasePlatformComponent : PlatformComponent, PlatformMatcher {

    abstract val supportPlatformTypes: IntArray

    override fun match(platformType: Int): Boolean = platformType in supportPlatformTypes
}
