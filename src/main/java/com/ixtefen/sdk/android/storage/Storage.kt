package com.ixtefen.sdk.android.storage

/**
 * String values stored by key.
 */
interface Storage {
    fun clear()

    fun delete(vararg keys: String)

    fun read(key: String): String?

    /**
     * Every stored entry.
     */
    fun read(): Map<String, String>

    /**
     * True when the value was saved.
     */
    fun write(key: String, value: String): Boolean

    fun write(map: Map<String, String>): Boolean
}
