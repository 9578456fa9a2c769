/*
 * Backs Storage with SharedPreferences looked up by fileName on every call; each write or removal
 * is applied with commit, and the Boolean writes return commit's success.
 */
package com.ixtefen.sdk.android.storage

import android.content.Context
import android.content.SharedPreferences
import com.ixtefen.sdk.android.MSDK

/**
 * A [Storage] in the app's private shared preferences file [fileName]; writes are committed.
 */
class SharedPrefStorage(private val fileName: String) : Storage {

    private val preferences: SharedPreferences
        get() = MSDK.application.getSharedPreferences(fileName, Context.MODE_PRIVATE)

    override fun clear() {
        preferences.edit().clear().commit()
    }

    /**
     * All keys are removed in one edit and committed together.
     */
    override fun delete(vararg keys: String) {
        preferences.edit().apply { keys.forEach { remove(it) } }.commit()
    }

    override fun read(key: String): String? = preferences.getString(key, null)

    /**
     * Entries holding anything other than a String are left out of the map.
     */
    override fun read(): Map<String, String> =
        preferences.all.mapNotNull { (key, value) -> (value as? String)?.let { key to it } }.toMap()

    override fun write(key: String, value: String): Boolean = preferences.edit().putString(key, value).commit()

    override fun write(map: Map<String, String>): Boolean =
        preferences.edit().apply { map.forEach { (key, value) -> putString(key, value) } }.commit()
}
