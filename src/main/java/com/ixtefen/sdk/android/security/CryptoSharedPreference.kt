package com.ixtefen.sdk.android.security

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.exts.copyAllTo
import com.ixtefen.sdk.android.exts.noOpSharedPreferences
import java.io.File
import java.lang.reflect.Proxy
import java.security.KeyStore

/**
 * Returns either an [androidx.security.crypto.EncryptedSharedPreferences] on Android 6 and above,
 * or a typical [SharedPreferences] below that.
 */
@Deprecated("Use CryptoSharedPreferenceV2 instead")
internal class CryptoSharedPreference(
    private val context: Context,
    fileName: String
) {
    companion object {
        private const val FILE_NAME_SUFFIX = "_crypto"
    }

    private val encryptedFileName = "${fileName}$FILE_NAME_SUFFIX"

    /**
     * Non-encrypted shared pref under fileName; source of values to migrate
     * and the preferences used below Android 6.
     */
    private val normalSp: SharedPreferences by lazy { context.getSharedPreferences(fileName, Context.MODE_PRIVATE) }

    @Synchronized
    fun getInstance(): SharedPreferences {
        return if (BuildEnv.Version.isAndroid6orAbove()) {
            try {
                createSafeEncryptedSharedPref().also(::migrateIfNeeded)
            } catch (e: Exception) {
                deleteEncryptedSharedPref()
                noOpSharedPreferences()
            }
        } else {
            normalSp
        }
    }

    private fun createEncryptedSharedPref(): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context.applicationContext,
            encryptedFileName,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    private fun createSafeEncryptedSharedPref(): SharedPreferences {
        return createEncryptedSharedPref().safeDelegate()
    }

    private fun deleteMasterKeyEntry() {
        // Removes the master key entry from the Android KeyStore, ignoring any failure.
        try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            keyStore.deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS)
        } catch (_: Exception) {}
    }

    private fun deleteEncryptedSharedPref() {
        // Explicitly clear the underlying encrypted file
        val masterAwareSp = context.getSharedPreferences(encryptedFileName, Context.MODE_PRIVATE)
        with(masterAwareSp.edit()) {
            clear()
            apply()
        }

        if (BuildEnv.Version.isAndroid7orAbove()) {
            context.deleteSharedPreferences(encryptedFileName)
        } else {
            val file = File("${context.filesDir.parent}/shared_prefs/$encryptedFileName.xml")
            if (file.exists()) {
                file.delete()
            }
        }
        deleteMasterKeyEntry()
    }

    /**
     * Copies fileName's entries to [encryptedSp] and clears them in fileName when the copy is reported.
     */
    private fun migrateIfNeeded(encryptedSp: SharedPreferences) {
        if (normalSp.copyAllTo(encryptedSp)) {
            normalSp.edit { clear() }
        }
    }

    /**
     * Wrap [SharedPreferences] with a Dynamic Proxy Object that isolates exceptions from
     * [EncryptedSharedPreferences]: on failure the encrypted file is deleted and the call
     * is handed to a no-op [SharedPreferences].
     */
    private fun SharedPreferences.safeDelegate(): SharedPreferences = Proxy.newProxyInstance(
        SharedPreferences::class.java.classLoader,
        arrayOf(SharedPreferences::class.java),
    ) { _, method, args ->
        val theArgs = args ?: emptyArray<Any>()
        try {
            method.invoke(this, *theArgs)
        } catch (e: Exception) {
            deleteEncryptedSharedPref()
            method.invoke(noOpSharedPreferences(), *theArgs)
        }
    } as SharedPreferences
}
