package com.ixtefen.sdk.android.app

import com.ixtefen.sdk.android.PlatformMatcher
import com.ixtefen.sdk.android.Result

/**
 * Tells whether a system service a platform needs (such as Google Play services) is usable.
 */
interface SystemServiceChecker : PlatformMatcher {
    fun getServiceState(): Result<String>
}
