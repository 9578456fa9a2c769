/*
 * Asks every loaded PlatformParamsBuilder for parameters and returns the first non-null result of
 * type T, in loader order. It returns null when no builder produces one.
 */
package com.ixtefen.sdk.android.model

import android.os.Bundle
import com.ixtefen.sdk.android.component.ComponentLoader

internal object PlatformParamsFactory {
    inline fun <reified T> create(
        platformType: Int,
        bundle: Bundle,
    ): T? =
        ComponentLoader
            .getComponents(PlatformParamsBuilder::class)
            .mapNotNull { builder ->
                builder.build(platformType, bundle)
            }.filterIsInstance<T>()
            .firstOrNull()
}
