/*
 * A text file read and written as a whole, off the main thread.
 */
package com.ixtefen.sdk.android.security

interface TextFile {
    fun exists(): Boolean

    fun delete(): Boolean

    suspend fun readTextAsync(): String

    /**
     * Replaces the content when [overwrite] is set, appends [text] otherwise; false on failure.
     */
    suspend fun writeTextAsync(text: String, overwrite: Boolean): Boolean
}
