/*
 * Lazily loads every implementation of the given type registered with Java's ServiceLoader.
 */
package com.ixtefen.sdk.android.component

import java.util.ServiceLoader
import kotlin.reflect.KClass

object ComponentLoader {
    fun <T : Any> getComponents(componentClass: KClass<T>): Sequence<T> =
        ServiceLoader.load(componentClass.java).asSequence()
}
