/*
 * Keeps guest account data as one AES-encrypted file in shared external storage through
 * MediaStore, and lets the user pick such a file to recover an account. Public calls launch
 * coroutines on the main thread in the activity's lifecycle scope, and MediaStore queries and
 * stream I/O switch to the IO dispatcher. A write inserts a new MediaStore row, writes encrypted
 * JSON into it and only then deletes the file a read found before. A read finds the newest row
 * matching the backup name prefix and relative path, then decrypts and parses it. Written maps
 * gain version, package and device entries, which recovery checks and which are stripped
 * before data reaches callers.
 */
package com.ixtefen.sdk.android.login.guest.backup

import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.deviceId.DeviceIdManager
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.gson.GsonFactory
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.storage.PersistentStorage
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.ixtefen.sdk.android.utils.SecurityUtils
import com.google.gson.JsonParser
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Scope calls are delegated to the activity's lifecycle scope, so every launch here is tied to
 * that lifecycle.
 */
internal class GuestDefaultLocalBackup(
    private val activity: Activity,
    private val dataParser: PersistentStorage.Parser
) : GuestLocalBackup, CoroutineScope by activity.getLifecycleScope() {

    /**
     * Nothing needs to be granted, so the callback gets true at once and on the caller's thread.
     */
    override fun requestPermissions(callback: (Boolean) -> Unit) {
        callback(true)
    }

    /**
     * The picker returns a Uri whose file is read, decrypted and parsed. The data is kept only if
     * its saved device id and package name pass verification, otherwise an empty map is returned.
     * Picker failures are passed to the callback unchanged.
     */
    override fun findBackAccount(callback: Callback<Map<String, String>>) {
        FindBackGuestProxyActivity.request(activity) { result ->
            activity.getLifecycleScope().launch(Dispatchers.Main.immediate) {
                when (result) {
                    is Result.Success -> {
                        // A null picker result or Uri makes the read return an empty string, which
                        // is handed to the parser as it is.
                        val uri = result.data?.uri
                        // When the picker has just persisted read access, the read releases it
                        // afterwards so no grant is left behind.
                        val newlyPersistedReadPermission = result.data?.newlyPersistedReadPermission ?: false
                        val rawData = readAccountDataAsync(uri, newlyPersistedReadPermission)
                        val data = convertAccountData(rawData, predicate = { saved ->
                            verifyFindBackAccount(
                                saved[DEVICE_ID_KEY].orEmpty(),
                                saved[PACKAGE_NAME_KEY].orEmpty()
                            )
                        }).trimAccountData()
                        callback.onResult(Result.Success(data))
                    }

                    is Result.Failure -> {
                        callback.onResult(result)
                    }
                }
            }
        }
    }

    /**
     * With verification turned off in the config, every file passes. Otherwise an empty saved
     * value skips its check, so files written without that field still pass. A non-empty value
     * must equal the current one: saved device id "a" against current "b" returns false.
     */
    internal suspend fun verifyFindBackAccount(
        savedDeviceId: String,
        savedPackageName: String,
    ): Boolean {
        if (!MSDK.configs.guestLoginConfigs.enableBackupFileVerification) {
            return true
        }

        if (savedDeviceId.isNotEmpty() && savedDeviceId != DeviceIdManager.getDeviceId()) {
            return false
        }
        if (savedPackageName.isNotEmpty() && savedPackageName != MSDK.application.packageName) {
            return false
        }
        return true
    }

    private suspend fun getAccountFileCursor(): Cursor? {
        return withContext(MSDKDispatchers.IO) {
            val contentResolver = activity.contentResolver
            val projection = arrayOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.RELATIVE_PATH
            )
            // The LIKE pattern is the backup name without its extension followed by %, so rows
            // whose names add text after that base, such as a numbered copy, also match. The
            // relative path must match exactly.
            val selection =
                "${MediaStore.Files.FileColumns.DISPLAY_NAME} LIKE ? AND ${MediaStore.Files.FileColumns.RELATIVE_PATH} = ?"
            val selectionArgs = arrayOf(
                "${GuestLocalBackupFileManager.file.toFile().nameWithoutExtension}%",
                GuestLocalBackupFileManager.getRelativeFilePath()
            )
            // The caller owns the returned cursor and must close it. The newest row comes first.
            contentResolver.query(
                MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL),
                projection,
                selection,
                selectionArgs,
                "${MediaStore.Files.FileColumns._ID} DESC"
            )
        }
    }

    private suspend fun getAccountFileUri(): Uri? {
        return withContext(MSDKDispatchers.IO) {
            // Only the first, newest matching row is used. No rows or a missing _ID column gives
            // null, and `use` closes the cursor either way.
            getAccountFileCursor()?.use {
                if (it.moveToFirst()) {
                    val contentUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
                    val idColumnIndex = it.getColumnIndex(MediaStore.Files.FileColumns._ID)
                    if (idColumnIndex >= 0) {
                        val fileId = it.getLong(idColumnIndex)
                        ContentUris.withAppendedId(contentUri, fileId)
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
        }
    }

    private suspend fun readAccountDataAsync(): String =
        readAccountDataAsync(getAccountFileUri())

    /**
     * Returns an empty string when the Uri or the input stream is null.
     */
    internal suspend fun readAccountDataAsync(
        uri: Uri?,
        releasePersistedReadPermission: Boolean = false,
    ): String {
        return uri?.let {
            withContext(MSDKDispatchers.IO) {
                try {
                    val contentResolver = activity.contentResolver
                    contentResolver.openInputStream(uri)?.use { inputStream ->
                        BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { reader ->
                            val data = reader.readText()
                            // If decryption yields an empty string, the raw text is returned
                            // instead, so files holding plain text still read.
                            SecurityUtils.decryptAES(data, MetaDataProvider.getAppKey()).ifEmpty { data }
                        }
                    }
                } finally {
                    if (releasePersistedReadPermission) {
                        runCatching {
                            activity.contentResolver.releasePersistableUriPermission(
                                uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                            )
                        }
                    }
                }
            }
        }.orEmpty()
    }

    /**
     * The parser's deserialize turns the text into a map. A rejected map becomes empty, and the
     * default predicate accepts everything.
     */
    internal suspend fun convertAccountData(
        content: String,
        predicate: suspend (Map<String, String>) -> Boolean = { true },
    ): Map<String, String> =
        dataParser.deserialize(content).let { data ->
            if (predicate(data)) { data } else { mapOf() }
        }

    /**
     * Strips the entries added by write so callers see only their own keys. It works on a copy and
     * leaves the receiver unchanged.
     */
    internal fun Map<String, String>.trimAccountData(): Map<String, String> =
        toMutableMap().apply {
            remove(MSDK_VERSION_CODE_KEY)
            remove(PACKAGE_NAME_KEY)
            remove(DEVICE_ID_KEY)
        }

    private suspend fun getAccountFileCount(): Int =
        withContext(MSDKDispatchers.IO) {
            // A null cursor from the query counts as zero files.
            getAccountFileCursor()?.use { cursor -> cursor.count } ?: 0
        }

    private suspend fun saveAccountDataAsync(
        content: String,
    ): Boolean {
        // The file the lookup finds now is deleted only once the new row is written, so a failed
        // save keeps it, and later reads reach the new row.
        val oldUri = getAccountFileUri()
        val saved = withContext(MSDKDispatchers.IO) {
            // Set while the new row has no written file; such a row is removed again.
            var unwritten: Uri? = null
            try {
                val contentValues = ContentValues().apply {
                    put(MediaStore.Files.FileColumns.DISPLAY_NAME, GuestLocalBackupFileManager.file.fileName)
                    put(MediaStore.Files.FileColumns.MIME_TYPE, "application/octet-stream")
                    put(MediaStore.Files.FileColumns.RELATIVE_PATH, GuestLocalBackupFileManager.getRelativeFilePath())
                    put(MediaStore.Files.FileColumns.OWNER_PACKAGE_NAME, activity.packageName)
                }
                val contentResolver = activity.contentResolver
                // Without a returned Uri the row was not created, and the save reports false.
                val uri = contentResolver.insert(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL), contentValues)
                    ?: return@withContext false
                unwritten = uri
                contentResolver.openOutputStream(uri)?.use { stream ->
                    stream.write(SecurityUtils.encryptAES(content, MetaDataProvider.getAppKey()).toByteArray(Charsets.UTF_8))
                    stream.flush()
                } ?: return@withContext false
                unwritten = null
                true
            } catch (_: Exception) {
                false
            } finally {
                unwritten?.let { runCatching { activity.contentResolver.delete(it, null, null) } }
            }
        }
        if (saved && oldUri != null) {
            withContext(MSDKDispatchers.IO) {
                activity.contentResolver.delete(oldUri, null, null)
            }
        }
        return saved
    }

    private suspend fun clearAccountDataAsync() {
        getAccountFileUri()?.let { uri ->
            withContext(MSDKDispatchers.IO) {
                activity.contentResolver.delete(uri, null, null)
            }
        }
    }

    /**
     * Plain reads pass no predicate, so device and package are not checked here, unlike
     * findBackAccount.
     */
    override fun read(callback: Callback<Map<String, String>>) {
        launch(Dispatchers.Main.immediate) {
            val rawData = readAccountDataAsync()
            val data = convertAccountData(rawData).trimAccountData()
            callback.onResult(Result.Success(data))
        }
    }

    override fun write(map: Map<String, String>, callback: Callback<String>) {
        launch(Dispatchers.Main.immediate) {
            // Add information used for verification
            val mutableMap = map.toMutableMap()
            // These three entries are what verifyFindBackAccount later compares, and
            // trimAccountData removes them on read.
            mutableMap[MSDK_VERSION_CODE_KEY] = "226"
            mutableMap[PACKAGE_NAME_KEY] = MSDK.application.packageName
            mutableMap[DEVICE_ID_KEY] = DeviceIdManager.getDeviceId()

            val json = dataParser.serialize(mutableMap)
            val result = if (saveAccountDataAsync(json)) {
                Result.SUCCESS
            } else {
                // A failed save is reported as UNSUPPORTED_OPERATION with a cause message.
                Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage("Failed to write to external storage"))
            }
            callback.onResult(result)
        }
    }

    override fun delete(vararg keys: String) {
        launch(Dispatchers.Main.immediate) {
            // Reads the current file, removes the given keys from its JSON object and saves the
            // rest, which replaces the old file. The save result is not reported to anyone. With no
            // file the read is empty, and nothing is saved.
            val json = JsonParser.parseString(readAccountDataAsync()).takeIf { it.isJsonObject }?.asJsonObject
                ?: return@launch
            keys.forEach(json::remove)
            saveAccountDataAsync(GsonFactory.gson.toJson(json))
        }
    }

    override fun clear() {
        launch(Dispatchers.Main.immediate) {
            // Deletes only the first matching file found by the lookup.
            clearAccountDataAsync()
        }
    }

    companion object {
        private const val MSDK_VERSION_CODE_KEY = "msdk_version_code"
        private const val PACKAGE_NAME_KEY = "package_name"
        private const val DEVICE_ID_KEY = "device_id"
    }
}
