/*
 * Filters service-loaded components by platform type and initializes each platform once, with the
 * application, through the first matching component that gets iterated; the unfiltered lookup
 * skips both steps.
 */
package com.ixtefen.sdk.android.component

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.PlatformMatcher
import kotlin.reflect.KClass

object PlatformComponentManager {

    private val platformInitialStates: MutableMap<Int, Boolean> = mutableMapOf()

    fun <T : PlatformComponent> getComponents(platformType: Int, componentClass: KClass<T>): Sequence<T> {
        return ComponentLoader.getComponents(componentClass)
            .filter { component -> (component as PlatformMatcher).match(platformType) }
            .onEach {
                // Only the first matching component for each platform runs initialization, and
                // only once the lazy sequence is consumed; a result that is never iterated
                // initializes nothing.
                if (platformInitialStates[platformType] != true) {
                    it.initializePlatform(MSDK.application)
                    platformInitialStates[platformType] = true
                }
            }
    }

    /**
     * Every component of the class, whatever its platforms.
     */
    fun <T : PlatformComponent> getComponents(componentClass: KClass<T>): Sequence<T> =
        ComponentLoader.getComponents(componentClass)
}
