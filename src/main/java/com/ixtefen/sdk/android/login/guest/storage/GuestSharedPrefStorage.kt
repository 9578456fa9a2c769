/*
 * Keeps the guest account's uid and password on the device.
 */
package com.ixtefen.sdk.android.login.guest.storage

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.getStorageNamePrefix
import com.ixtefen.sdk.android.storage.SharedPrefStorage

/**
 * Reads and writes the guest uid and password in their own shared-preferences store. save writes
 * both keys in one call, so they are stored together.
 */
class GuestSharedPrefStorage {

    /**
     * The store name adds ".guest" to the SDK's storage prefix, which keeps it apart from other
     * SDK stores.
     */
    private val storage = SharedPrefStorage("${MSDK.getStorageNamePrefix()}.guest")

    fun getUID(): String? = storage.read(KEY_UID)

    fun getPassword(): String? = storage.read(KEY_PASSWORD)

    fun save(uid: String, password: String) = storage.write(mapOf(KEY_UID to uid, KEY_PASSWORD to password))

    fun clear() = storage.clear()

    companion object {
        private const val KEY_UID = "uid"
        private const val KEY_PASSWORD = "password"
    }
}
