/*
 * Builds a delegate that locks on a caller-given object for every read and write, so properties
 * built with the same lock exclude one another.
 */
package com.ixtefen.sdk.android.utils

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property read and written while holding [lock].
 */
fun <T> synchronizedProperty(lock: Any, initial: T): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        // Each synchronizedProperty call gets its own value, starting at initial.
        private var value = initial

        override fun getValue(thisRef: Any?, property: KProperty<*>): T = synchronized(lock) { value }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            synchronized(lock) { this.value = value }
        }
    }
