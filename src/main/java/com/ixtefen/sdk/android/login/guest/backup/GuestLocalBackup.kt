/*
 * A copy of the guest account kept outside the app, so the account survives a reinstall. Reading
 * or writing one key goes through the whole-map calls.
 */
package com.ixtefen.sdk.android.login.guest.backup

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result

internal interface GuestLocalBackup {

    fun requestPermissions(callback: (Boolean) -> Unit)

    fun findBackAccount(callback: Callback<Map<String, String>>)

    fun read(callback: Callback<Map<String, String>>)

    fun write(map: Map<String, String>, callback: Callback<String>)

    fun delete(vararg keys: String)

    fun clear()

    // A missing key reads as an empty string.
    fun read(key: String, callback: Callback<String>) {
        read { result ->
            callback.onResult(
                when (result) {
                    is Result.Success -> Result.Success(result.data[key].orEmpty())
                    is Result.Failure -> result
                }
            )
        }
    }

    // Keeps the other keys already backed up.
    fun write(key: String, value: String, callback: Callback<String>) {
        read { result ->
            val saved = (result as? Result.Success)?.data.orEmpty()
            write(saved + (key to value), callback)
        }
    }
}
