/*
 * Builds parameters for a platform id from a Bundle, and PlatformParamsFactory skips any builder
 * that returns null.
 */
package com.ixtefen.sdk.android.model

import android.os.Bundle

internal interface PlatformParamsBuilder {
    fun build(
        platformType: Int,
        bundle: Bundle,
    ): Any?
}
