/*
 * Copies one preferences store into another and supplies a store that keeps nothing. copyAllTo
 * reads the source's entries once, puts each into a single editor of the target by its runtime
 * type, and commits them together. NoOpSharedPreferences is both the store and its own editor, so
 * edit() and every put, remove and clear call chain back to the same stateless object.
 */
package com.ixtefen.sdk.android.exts

import android.content.SharedPreferences

/**
 * Writes every entry of this store into [other]; true when the commit succeeded.
 */
fun SharedPreferences.copyAllTo(other: SharedPreferences): Boolean {
    // One editor gathers all the puts, so the copy lands in a single commit. Keys already in other
    // but missing here are kept, since nothing is cleared.
    val editor = other.edit()
    // A value of any type not listed is skipped, and a set keeps only its String members, so {"a",
    // 1} is copied as {"a"}.
    all.forEach { (key, value) ->
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Set<*> -> editor.putStringSet(key, value.filterIsInstance<String>().toSet())
        }
    }
    return editor.commit()
}

/**
 * A store that holds nothing: reads give the defaults and writes are dropped.
 */
fun noOpSharedPreferences(): SharedPreferences = NoOpSharedPreferences

private object NoOpSharedPreferences : SharedPreferences, SharedPreferences.Editor {
    override fun getAll(): Map<String, *> = emptyMap<String, Any>()
    override fun getString(key: String?, defValue: String?): String? = defValue
    override fun getStringSet(key: String?, defValues: Set<String>?): Set<String>? = defValues
    override fun getInt(key: String?, defValue: Int): Int = defValue
    override fun getLong(key: String?, defValue: Long): Long = defValue
    override fun getFloat(key: String?, defValue: Float): Float = defValue
    override fun getBoolean(key: String?, defValue: Boolean): Boolean = defValue
    override fun contains(key: String?): Boolean = false
    override fun edit(): SharedPreferences.Editor = this
    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {}
    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {}
    override fun putString(key: String?, value: String?): SharedPreferences.Editor = this
    override fun putStringSet(key: String?, values: Set<String>?): SharedPreferences.Editor = this
    override fun putInt(key: String?, value: Int): SharedPreferences.Editor = this
    override fun putLong(key: String?, value: Long): SharedPreferences.Editor = this
    override fun putFloat(key: String?, value: Float): SharedPreferences.Editor = this
    override fun putBoolean(key: String?, value: Boolean): SharedPreferences.Editor = this
    override fun remove(key: String?): SharedPreferences.Editor = this
    override fun clear(): SharedPreferences.Editor = this
    /**
     * Commit reports false, so copyAllTo into this store returns false.
     */
    override fun commit(): Boolean = false
    override fun apply() {}
}
