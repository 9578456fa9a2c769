/*
 * The guest account of this device: its uid and password, kept in GuestSharedPrefStorage, and a
 * backup of them in shared storage that a reinstalled app can find back.
 */
package com.ixtefen.sdk.android.login.guest

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.gson.GsonFactory
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.guest.backup.GuestDefaultLocalBackup
import com.ixtefen.sdk.android.login.guest.backup.GuestLocalBackup
import com.ixtefen.sdk.android.login.guest.storage.GuestSharedPrefStorage
import com.ixtefen.sdk.android.login.model.GuestAccount
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.storage.PersistentStorage

/**
 * Manages the device's guest account. GuestSharedPrefStorage holds the live uid and password.
 * GuestLocalBackup keeps a JSON copy outside the app, read and written through JsonMapParser.
 * findBackAccount copies a backup into storage. backupAccount copies storage into a backup once
 * permission is granted. deleteAccount clears both.
 */
class GuestAccountManager(activity: Activity) {

    private val storage = GuestSharedPrefStorage()

    /**
     * The backup is lazy, so it is built with the activity only when a backup call first needs it.
     */
    private val localBackup: GuestLocalBackup by lazy { GuestDefaultLocalBackup(activity, JsonMapParser) }

    /**
     * uid and password read storage on every access, and an absent value reads as an empty string.
     */
    val uid: String
        get() = storage.getUID().orEmpty()

    val password: String
        get() = storage.getPassword().orEmpty()

    /**
     * An account counts only when both values are non-empty. A uid with no password is treated as
     * no account.
     */
    fun hasGuestAccount(): Boolean = uid.isNotEmpty() && password.isNotEmpty()

    /**
     * Forgets the guest account here and in the backup, and returns the uid it had.
     */
    fun deleteAccount(): String {
        // The uid is taken before clearing, because the getter reads storage live and would be
        // empty afterwards.
        val deletedUid = uid
        storage.clear()
        localBackup.clear()
        return deletedUid
    }

    /**
     * Reads the account from a backup file the user picks and keeps it as this device's guest.
     */
    fun findBackAccount(callback: Callback<GuestAccount>) {
        // The callback is invoked from within the backup's own callback, on whatever thread that
        // uses.
        localBackup.findBackAccount { result ->
            callback.onResult(
                when (result) {
                    is Result.Success -> {
                        // A missing key in the backup map gives an empty string, so the check
                        // below rejects a partial backup.
                        val account = GuestAccount(result.data[KEY_UID].orEmpty(), result.data[KEY_PASSWORD].orEmpty())
                        if (account.uid.isNotEmpty() && account.password.isNotEmpty()) {
                            // This overwrites any guest already stored, so the found account
                            // replaces the current one.
                            storage.save(account.uid, account.password)
                            Result.Success(account)
                        } else {
                            // For example, a backup map with only "uid" ends here and leaves
                            // storage unchanged.
                            Result.Failure(LoginError.GUEST_LOGIN_FAILED withCauseMessage "no guest account in the backup")
                        }
                    }
                    is Result.Failure -> result
                }
            )
        }
    }

    /**
     * Reports GUEST_LOGIN_FAILED when there is no account, USER_DENIED_REQUEST when permission is
     * refused, and otherwise the outcome of the write.
     */
    fun backupAccount(callback: Callback<GuestAccount>) {
        if (!hasGuestAccount()) {
            callback.onResult(Result.Failure(LoginError.GUEST_LOGIN_FAILED withCauseMessage "no guest account"))
            return
        }
        // The account is captured before the permission prompt, so the values written are the ones
        // from when the call was made.
        val account = GuestAccount(uid, password)
        localBackup.requestPermissions { granted ->
            if (!granted) {
                callback.onResult(Result.Failure(CommonError.USER_DENIED_REQUEST withCauseMessage null))
                return@requestPermissions
            }
            // The whole map is written with exactly these two keys. The String the write returns
            // is dropped, and the account is returned instead.
            localBackup.write(mapOf(KEY_UID to account.uid, KEY_PASSWORD to account.password)) { result ->
                callback.onResult(
                    when (result) {
                        is Result.Success -> Result.Success(account)
                        is Result.Failure -> result
                    }
                )
            }
        }
    }

    /**
     * The backup file holds the account as one JSON object.
     */
    private object JsonMapParser : PersistentStorage.Parser {
        /**
         * Malformed JSON, or JSON null, gives an empty map instead of throwing, so it reads as no
         * account.
         */
        override fun deserialize(content: String): Map<String, String> =
            runCatching { GsonFactory.gson.fromJson<Map<String, String>>(content, Map::class.java) }.getOrNull().orEmpty()

        override fun serialize(map: Map<String, String>): String = GsonFactory.gson.toJson(map)
    }

    companion object {
        /**
         * These keys name the fields inside the backup JSON, for example
         * {"uid":"…","password":"…"}.
         */
        private const val KEY_UID = "uid"
        private const val KEY_PASSWORD = "password"
    }
}
