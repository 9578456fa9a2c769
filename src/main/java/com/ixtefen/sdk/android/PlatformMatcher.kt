package com.ixtefen.sdk.android

/**
 * A part that serves some platform types only.
 */
interface PlatformMatcher {
    fun match(platformType: Int): Boolean
}
