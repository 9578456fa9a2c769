/*
 * Keeps callbacks keyed by a random id that is placed in the launching Intent. Taking a callback
 * removes it, so each one can be taken at most once.
 */
package com.ixtefen.sdk.android.activity

import android.content.Intent
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps callback functions keyed by an id that is stored in the launching intent,
 * so the callback can be taken once the related activity is finished.
 */
open class ActivityCallbackRegistry<T, R> {
    private fun getId(intent: Intent): String? = intent.getStringExtra(EXTRA_CALLBACK_ID)

    private val callbacks: ConcurrentHashMap<String, (T) -> R> =
        ConcurrentHashMap<String, (T) -> R>()

    /**
     * Each call makes a new id and overwrites any earlier id in the intent. An earlier callback
     * registered on the same intent can then no longer be taken through it.
     */
    fun register(intent: Intent, callback: (T) -> R) {
        val id = UUID.randomUUID().toString()
        callbacks.put(id, callback)
        intent.putExtra(EXTRA_CALLBACK_ID, id)
    }

    fun unregister(intent: Intent) {
        takeCallback(intent)
    }

    /**
     * Returns null when the intent has no id or the callback was already taken.
     */
    fun takeCallback(intent: Intent): ((T) -> R)? {
        val id = getId(intent) ?: return null
        return callbacks.remove(id)
    }

    companion object {
        private const val EXTRA_CALLBACK_ID = "com.ixtefen.sdk.android.activity.EXTRA_CALLBACK_ID"
    }
}
