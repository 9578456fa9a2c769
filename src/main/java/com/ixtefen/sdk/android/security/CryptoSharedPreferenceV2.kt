/*
 * Keeps preferences in a separate SharedPreferences file whose keys and values are both encrypted,
 * while callers use the ordinary SharedPreferences interface. Reads encrypt the requested key,
 * find its ciphertext in the delegate, decrypt it and decode a one-letter type prefix back into a
 * typed value. Writes go through an inner editor that encodes, encrypts and forwards to the
 * delegate's editor. Instances come only from getInstance, and construction derives both keys,
 * then moves older data in before first use.
 */
package com.ixtefen.sdk.android.security

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.ixtefen.sdk.android.app.AppManager
import com.ixtefen.sdk.android.exts.copyAllTo
import com.ixtefen.sdk.android.exts.noOpSharedPreferences
import java.io.File
import javax.crypto.SecretKey
import org.json.JSONArray

/**
 * Encrypting wrapper around [delegate].
 *
 * Each key is stored as a Base64 AES-CBC ciphertext.
 * Each value is encoded with a type prefix and stored as a Base64 AES-GCM ciphertext.
 *
 * @param context the context of the host app.
 * @param fileName the delegate shared preference fileName
 * @param delegate the delegate shared preference instance
 */
internal class CryptoSharedPreferenceV2 private constructor(
    private val context: Context,
    private val fileName: String,
    signingCertSha256ListDigest: String,
    private val delegate: SharedPreferences =
            context.getSharedPreferences("${fileName}${FILE_NAME_SUFFIX_V2}",
                Context.MODE_PRIVATE
            ) // v2 crypto shared preference
) : SharedPreferences {
    companion object {
        /**
         * Fallback old format crypto sharedpref
         * Used in migration
         */
        private const val FILE_NAME_SUFFIX_V1 = "_crypto"

        /**
         * v2 crypto sharedpref
         * Suffix added to the file name of the v2 file.
         */
        private const val FILE_NAME_SUFFIX_V2 = "_crypto_v2"

        /**
         * Purpose string mixed into the key seed.
         */
        private const val KEY_PURPOSE = "com.ixtefen.sdk.android.security.CryptoSharedPreferenceV2.v1"

        // region Companion
        /**
         * Get a crypto based smart SharedPreference instance of [fileName].
         * Falls back to a no-op instance when the signing digest is empty or creation fails.
         */
        @Synchronized
        fun getInstance(context: Context, fileName: String): SharedPreferences {
            // Synchronized on the companion, so only one construction and its migration run at a
            // time; any exception thrown while constructing yields a no-op store instead.
            return try {
                val signingCertSha256ListDigest = AppManager.getSigningCertSha256ListDigest()
                if (signingCertSha256ListDigest.isEmpty()) {
                    noOpSharedPreferences()
                } else {
                    CryptoSharedPreferenceV2(
                        context,
                        fileName,
                        signingCertSha256ListDigest,
                    )
                }
            } catch (e: Exception) {
                noOpSharedPreferences()
            }
        }
        // endregion Companion
    }

    // value : [AesGcmCrypto.deriveKey(context.packageName:signingSha256:fileName:KEY_PURPOSE)]
    // keyEncryptionKey: [AesCbcCrypto.deriveKey(context.packageName:signingSha256:fileName:KEY_PURPOSE:keys)]
    private val keySeed = listOf(context.packageName, signingCertSha256ListDigest, fileName, KEY_PURPOSE).joinToString(":")
    /**
     * Both keys come only from this seed, the key-encryption key from the seed plus ":keys"; for
     * package p, digest d and file f the seeds are p:d:f:KEY_PURPOSE and p:d:f:KEY_PURPOSE:keys.
     */
    private val secretKey = AesGcmCrypto.deriveKey(keySeed)
    private val keyEncryptionKey = AesCbcCrypto.deriveKey("$keySeed:keys")

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so both keys exist
     * before migration writes through this instance; placing this block above them would break
     * that.
     */
    init {
        // Move entries of the plain shared preference with the same name, then of the v1 file
        val v2WasEmpty = delegate.all.isEmpty()
        migrateFromNormalIfNeeded(context.getSharedPreferences(fileName, Context.MODE_PRIVATE))
        // The plain-file migration runs first, so whether v2 already held entries is read before
        // it; v1 entries then overwrite plain ones under the same key.
        migrateFromV1IfNeeded(v2WasEmpty)
    }

    /**
     * A null from AesGcmCrypto.encrypt propagates, and the editor then skips the write; NO_WRAP
     * keeps the Base64 on one line.
     */
    private fun encrypt(plaintext: String): String? =
        AesGcmCrypto.encrypt(secretKey, plaintext.toByteArray(Charsets.UTF_8))
            ?.let { Base64.encodeToString(it, Base64.NO_WRAP) }

    /**
     * Bad Base64 or a failed decryption both give null, so callers see an unreadable entry as
     * missing.
     */
    private fun decrypt(encoded: String): String? {
        val bytes = runCatching {
            Base64.decode(encoded, Base64.NO_WRAP)
        }.getOrNull() ?: return null
        return AesGcmCrypto.decrypt(secretKey, bytes)?.let { String(it, Charsets.UTF_8) }
    }

    /**
     * Lookups match the stored string exactly, so this must return the same string for the same
     * key on every call, or reads, contains and remove will not find earlier writes.
     */
    private fun encryptKey(key: String?): String? =
        key?.let {
            AesCbcCrypto.encrypt(keyEncryptionKey, it.toByteArray(Charsets.UTF_8))
                ?.let { bytes -> Base64.encodeToString(bytes, Base64.NO_WRAP) }
        }

    /**
     * The inverse used by getAll; any failure gives null and that entry is dropped.
     */
    private fun decryptKey(encrypted: String?): String? =
        encrypted?.let {
            val bytes = runCatching {
                Base64.decode(it, Base64.NO_WRAP)
            }.getOrNull() ?: return null
            AesCbcCrypto.decrypt(keyEncryptionKey, bytes)?.let { decryptedBytes -> String(decryptedBytes, Charsets.UTF_8) }
        }

    private fun v1File(v1FileName: String): File =
        File("${context.filesDir.parent}/shared_prefs/$v1FileName.xml")

    /**
     * Clearing through the API first also empties the copy Android caches in memory for that name;
     * the XML file is then deleted, and exceptions are swallowed.
     */
    private fun deleteV1File(v1FileName: String) {
        try {
            context.getSharedPreferences(v1FileName, Context.MODE_PRIVATE)
                .edit { clear() }
            val file = v1File(v1FileName)
            if (file.exists()) file.delete()
        } catch (e: Exception) {
            // Ignore — clearing is best-effort
        }
    }

    /**
     * Writing through this instance encrypts each entry; the plain file is cleared only when
     * copyAllTo returns true.
     */
    private fun migrateFromNormalIfNeeded(normalSp: SharedPreferences) {
        if (normalSp.copyAllTo(this)) {
            normalSp.edit { clear() }
        }
    }

    private fun migrateFromV1IfNeeded(v2WasEmpty: Boolean) {
        val v1FileName = "$fileName$FILE_NAME_SUFFIX_V1"
        // Skip if v1 file does not exist
        if (!v1File(v1FileName).exists()) return

        // Skip if v2 already had entries (already migrated)
        if (!v2WasEmpty) {
            deleteV1File(v1FileName)
            return
        }

        // The v1 store is opened with an AES256_GCM MasterKey, AES256_SIV keys and AES256_GCM
        // values; copying into this, not the delegate, re-encrypts every entry with the v2 keys.
        try {
            // if v2 has no entries, migrate from v1 to v2
            // Copy all v1 entries into this instance, which encrypts them again
            val v1ReadSp = EncryptedSharedPreferences.create(
                context.applicationContext,
                v1FileName,
                MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )

            v1ReadSp.copyAllTo(this)
        } catch (e: Exception) {
            // Ignore — the v1 file is deleted anyway
        }
        // Delete v1 file after the migration attempt
        deleteV1File(v1FileName)
    }

    // region Encoding / decoding helpers
    /**
     * Encode the data into one of:
     * null:   "N:"
     * String: "s:" + value
     * Int:    "i:" + value
     * Long:   "l:" + value
     * Float:  "f:" + value
     * Bool:   "b:" + value
     * Set:    "S:" + JSON([vals])
     */
    private fun encode(value: Any?): String =
        when (value) {
            // Only the first two characters carry the type, so values need no escaping: "s:a:b"
            // decodes to the string "a:b".
            null -> "N:"
            is String -> "s:$value"
            is Int -> "i:$value"
            is Long -> "l:$value"
            is Float -> "f:$value"
            is Boolean -> "b:$value"
            is Set<*> -> {
                // Non-String elements are dropped, so setOf("a", 1) is stored as S:["a"].
                val arr = JSONArray()
                value.forEach {
                    if (it is String) 
                        arr.put(it)
                }
                "S:${arr}"
            }
            else -> throw IllegalArgumentException("Unsupported type: ${value.javaClass}")
        }

    /**
     * Inverse of [encode]. Returns null if a type prefix is not recognized.
     */
    private fun decode(encoded: String): Any? {
        if (encoded.length < 2) return null
        val body = encoded.substring(2)
        // Bad numbers or JSON throw here, for example "i:x" gives NumberFormatException, and
        // callers catch it as a missing value; 'b' is true only for "true" in any case, so "b:yes"
        // gives false.
        return when (encoded[0]) {
            'N' -> null
            's' -> body
            'i' -> body.toInt()
            'l' -> body.toLong()
            'f' -> body.toFloat()
            'b' -> body.toBoolean()
            'S' -> {
                val arr = JSONArray(body)
                (0 until arr.length()).mapTo(LinkedHashSet()) { arr.optString(it) }
            }
            else -> null
        }
    }

    /**
     * The safe cast to T makes a type mismatch count as missing: a value written with putInt
     * decodes to an Int, so getString on that key gets null and returns its default.
     */
    private inline fun <reified T> decryptValue(key: String?): T? {
        val encryptedKey = encryptKey(key) ?: return null
        val ciphertext = delegate.all[encryptedKey] as? String ?: return null
        return try {
            decrypt(ciphertext)?.let { decode(it) } as? T
        } catch (e: Exception) {
            null
        }
    }
    // endregion 

    // region SharedPreferences
    override fun getAll(): Map<String, *> =
        delegate.all.entries.mapNotNull { (encryptedKey, encryptedValue) ->
            val key = decryptKey(encryptedKey) ?: return@mapNotNull null
            // An entry whose key cannot be decrypted is left out, while one whose value cannot be
            // decrypted or decoded stays in the map with a null value.
            val value = (encryptedValue as? String)?.let {
                try {
                   decrypt(it)?.let { decrypted -> decode(decrypted) }
                } catch (e: Exception) {
                    null
                }
            }
            key to value
        }.toMap()

    override fun getString(key: String?, defValue: String?): String? =
        decryptValue<String>(key) ?: defValue

    override fun getStringSet(key: String?, defValues: Set<String>?): Set<String>? =
        decryptValue<Set<String>>(key) ?: defValues

    override fun getInt(key: String?, defValue: Int): Int =
        decryptValue<Int>(key) ?: defValue

    override fun getLong(key: String?, defValue: Long): Long =
        decryptValue<Long>(key) ?: defValue

    override fun getFloat(key: String?, defValue: Float): Float =
        decryptValue<Float>(key) ?: defValue

    override fun getBoolean(key: String?, defValue: Boolean): Boolean =
        decryptValue<Boolean>(key) ?: defValue

    /**
     * Only checks that an entry exists under the encrypted key; its value is not decrypted, so
     * this can be true where the getters return their default.
     */
    override fun contains(key: String?): Boolean {
        val encryptedKey = encryptKey(key) ?: return false
        return delegate.contains(encryptedKey)
    }

    override fun edit(): SharedPreferences.Editor = EncryptingEditor(delegate.edit())
    // endregion

    override fun registerOnSharedPreferenceChangeListener(
        listener: SharedPreferences.OnSharedPreferenceChangeListener?
    ) = delegate.registerOnSharedPreferenceChangeListener(listener)

    /**
     * Both listener calls pass straight to the delegate, so listeners receive the stored Base64
     * key string, not the plain key.
     */
    override fun unregisterOnSharedPreferenceChangeListener(
        listener: SharedPreferences.OnSharedPreferenceChangeListener?
    ) = delegate.unregisterOnSharedPreferenceChangeListener(listener)

    // region EncryptingEditor
    private inner class EncryptingEditor(private val delegate: SharedPreferences.Editor) :
        SharedPreferences.Editor {

        private fun encryptValue(value: Any?): String? = encrypt(encode(value))

        // A null value removes the entry as plain SharedPreferences does; a null key or failed
        // encryption leaves pending changes untouched and still returns this editor for chaining.
        private fun putEncryptedValue(key: String?, value: Any?): SharedPreferences.Editor {
            val encryptedKey = encryptKey(key) ?: return this
            if (value == null) {
                delegate.remove(encryptedKey)
            } else {
                val encryptedValue = encryptValue(value) ?: return this
                delegate.putString(encryptedKey, encryptedValue)
            }
            return this
        }

        override fun putString(
            key: String?,
            value: String?
        ): SharedPreferences.Editor = putEncryptedValue(key, value)

        override fun putStringSet(
            key: String?,
            values: Set<String>?
        ): SharedPreferences.Editor = putEncryptedValue(key, values)

        // The Int is boxed to Any?, so encode's Int branch matches and putInt(k, 42) stores the
        // ciphertext of "i:42".
        override fun putInt(
            key: String?,
            value: Int
        ): SharedPreferences.Editor = putEncryptedValue(key, value)

        override fun putLong(
            key: String?,
            value: Long
        ): SharedPreferences.Editor = putEncryptedValue(key, value)

        override fun putFloat(
            key: String?,
            value: Float
        ): SharedPreferences.Editor = putEncryptedValue(key, value)

        override fun putBoolean(
            key: String?,
            value: Boolean
        ): SharedPreferences.Editor = putEncryptedValue(key, value)

        override fun remove(key: String?): SharedPreferences.Editor {
            val encryptedKey = encryptKey(key) ?: return this
            delegate.remove(encryptedKey)
            return this
        }

        override fun apply() = delegate.apply()

        // Empties the whole delegate file; Android applies a clear before this editor's puts at
        // commit or apply, whatever order they were called in.
        override fun clear(): SharedPreferences.Editor {
            delegate.clear()
            return this
        }

        override fun commit(): Boolean = delegate.commit()
    }
    // endregion
}
