/*
 * Stores text encrypted with AES-GCM in a companion file and decrypts it on read. The file starts
 * with a magic header, followed by one or more frames; each frame is an IV, a length and
 * ciphertext. Every write appends or replaces whole frames, and a read decrypts each frame in
 * order and joins the results. The public read and write entry points run on the IO dispatcher
 * while holding a mutex shared by every instance for the same path. A plaintext source file is
 * migrated into the encrypted file on first access and deleted only if the encrypted write
 * succeeds.
 */
package com.ixtefen.sdk.android.security

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.app.AppManager
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKey
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CryptoTextFile(private val sourceFile: File) : TextFile {

    /**
     * Derives the encrypted file's name by inserting the suffix before the extension, so
     * "notes.txt" becomes "notes_crypto.txt" and "data" becomes "data_crypto"; a source whose name
     * already passes isCryptoFileName is used as is.
     */
    private val actualFile = run {
        if (sourceFile.isCryptoFileName()) {
            sourceFile
        } else {
            val cipherName = sourceFile.nameWithoutExtension + FILE_NAME_SUFFIX
            val extension = sourceFile.extension
            val cipherFileName = if (extension.isNotBlank()) {
                "$cipherName.$extension"
            } else {
                cipherName
            }
            File(sourceFile.parent, cipherFileName)
        }
    }
    /**
     * The lock is taken once by bufferedReader and writeTextAsync; kotlinx Mutex is not reentrant,
     * so the private helpers called under it must never lock it again.
     */
    private val locker = actualFile.mutex()

    companion object {
        private const val KEY_PURPOSE = "com.ixtefen.sdk.android.security.CryptoTextFile.v1"

        const val FILE_NAME_SUFFIX = "_crypto"
        // Caps any single frame's declared ciphertext length so a corrupt length field cannot
        // trigger a huge allocation.
        private const val MAX_CIPHER_TEXT_SIZE_BYTES = 16 * 1024 * 1024
        private val FILE_MAGIC = "MSDKCTF1".toByteArray(StandardCharsets.UTF_8)
        private const val FRAME_LENGTH_SIZE_BYTES = Int.SIZE_BYTES

        // Shared across instances and keyed by absolute path, so two CryptoTextFile objects for
        // the same file serialize against each other.
        private val fileMutexes = ConcurrentHashMap<String, Mutex>()

        // Reads only the first magic-sized bytes; a missing or short file, an early end of stream
        // or any I/O exception gives false.
        internal fun File.hasCryptoHeader(): Boolean {
            return try {
                if (!exists() || length() < FILE_MAGIC.size.toLong()) {
                    return false
                }
                FileInputStream(this).use { input ->
                    val header = ByteArray(FILE_MAGIC.size)
                    var offset = 0
                    while (offset < header.size) {
                        val read = input.read(header, offset, header.size - offset)
                        if (read <= 0) return false
                        offset += read
                    }
                    header.hasMagicHeader()
                }
            } catch (_: Exception) {
                false
            }
        }

        private fun ByteArray.hasMagicHeader(): Boolean {
            if (size < FILE_MAGIC.size) return false
            return FILE_MAGIC.indices.all { i -> this[i] == FILE_MAGIC[i] }
        }
    }

    /**
     * putIfAbsent settles races: if another thread stored a mutex first, that one is returned and
     * the freshly made one is discarded.
     */
    private fun File.mutex(): Mutex {
        val path = absolutePath
        val existing = fileMutexes[path]
        if (existing != null) return existing
        val mutex = Mutex()
        return fileMutexes.putIfAbsent(path, mutex) ?: mutex
    }

    /**
     * Runs only when a plaintext source exists and no encrypted file exists yet; any failure is
     * swallowed, leaving the source in place for a later attempt.
     */
    private suspend fun migrateIfNeeded() {
        try {
            if (sourceFile.isCryptoFileName()
                    || !sourceFile.exists() || exists()) {
                return
            }
            withContext(MSDKDispatchers.IO) {
                val plaintext = sourceFile.readText()
                val written = writeEncryptedText(plaintext)
                if (written) {
                    sourceFile.delete()
                }
            }
        } catch (_: Exception) {
            // best-effort migration
        }
    }

    override fun exists(): Boolean = actualFile.exists()

    override fun delete(): Boolean = sourceFile.delete() or actualFile.delete()

    /**
     * Decrypts the whole file into memory before wrapping it, so the returned reader holds no file
     * handle; any read or decryption error yields null.
     */
    suspend fun bufferedReader(): BufferedReader? {
        return try {
            withContext(MSDKDispatchers.IO) {
                locker.withLock {
                    if (!exists() && !sourceFile.exists()) return@withLock null
                    migrateIfNeeded()
                    val content = readEncryptedText()
                    content.reader().buffered(DEFAULT_BUFFER_SIZE)
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Both a null reader and a failed readText end as an empty string, so callers cannot tell a
     * missing file from a corrupt one.
     */
    override suspend fun readTextAsync(): String {
        return withContext(MSDKDispatchers.IO) {
            bufferedReader()?.use {
                try { it.readText() } catch (_: Exception) { null }
            }
        } ?: ""
    }

    /**
     * Fails with false if the parent directory cannot be created; any exception inside is also
     * mapped to false.
     */
    override suspend fun writeTextAsync(text: String, overwrite: Boolean): Boolean {
        return withContext(MSDKDispatchers.IO) {
            locker.withLock {
                runCatching {
                    actualFile.parentFile?.let { parent ->
                        if (!parent.exists() && !parent.mkdirs()) return@runCatching false
                    }
                    // Overwrite discards the plaintext source without migrating it and rewrites
                    // the file with a single frame; append migrates first so earlier plaintext
                    // ends up ahead of the new text.
                    if (overwrite) {
                        sourceFile.delete()
                        writeEncryptedText(text)
                    } else {
                        migrateIfNeeded()
                        appendEncryptedText(text)
                    }
                }.getOrDefault(false)
            }
        }
    }

    /**
     * Throws IOException on a bad header, a missing key, a malformed frame or a failed decryption,
     * which callers turn into null or an empty string.
     */
    private suspend fun readEncryptedText(): String {
        return withContext(MSDKDispatchers.IO) {
            if (!actualFile.exists()) return@withContext ""
            FileInputStream(actualFile).use { input ->
                val fileMagic = ByteArray(FILE_MAGIC.size)
                input.readFullyOrThrow(fileMagic, "Missing encrypted file header")
                if (!fileMagic.hasMagicHeader()) {
                    throw IOException("Missing encrypted file header")
                }
                val secretKey = buildSecretKey() ?: throw IOException("missing encryption key")
                var offset = FILE_MAGIC.size.toLong()
                val builder = StringBuilder()
                while (true) {
                    // 12-byte GCM IV
                    val iv = ByteArray(AesGcmCrypto.IV_SIZE_BYTES)
                    // A clean end of stream exactly at a frame boundary ends the loop; a
                    // header-only file therefore decrypts to an empty string.
                    val readIv = input.readFullyOrEnd(iv)
                    if (!readIv) break
                    val lengthBytes = ByteArray(FRAME_LENGTH_SIZE_BYTES)
                    input.readFullyOrThrow(lengthBytes, "Malformed encrypted frame")
                    offset += AesGcmCrypto.IV_SIZE_BYTES + FRAME_LENGTH_SIZE_BYTES
                    val length = ByteBuffer.wrap(lengthBytes).int
                    if (length <= 0 || length > MAX_CIPHER_TEXT_SIZE_BYTES) {
                        throw IOException("Malformed encrypted frame")
                    }
                    // Rejects lengths larger than the bytes left: for a 54-byte file, after the
                    // 8-byte magic and a 16-byte frame header the offset is 24, so a length up to
                    // 30 is accepted and 31 is rejected.
                    if (length > actualFile.length() - offset) {
                        throw IOException("Malformed encrypted frame")
                    }
                    val cipherBytes = ByteArray(length)
                    input.readFullyOrThrow(cipherBytes, "Malformed encrypted frame")
                    offset += length.toLong()
                    val plaintext = decryptToString(secretKey, iv, cipherBytes)
                        ?: throw IOException("decryption failed")
                    builder.append(plaintext)
                }
                builder.toString()
            }
        }
    }

    private fun InputStream.readFullyOrThrow(buffer: ByteArray, errorMessage: String) {
        var offset = 0
        while (offset < buffer.size) {
            val read = read(buffer, offset, buffer.size - offset)
            if (read <= 0) throw IOException(errorMessage)
            offset += read
        }
    }

    /**
     * Returns false only when nothing was read; a partial IV means the file was truncated
     * mid-frame and throws.
     */
    private fun InputStream.readFullyOrEnd(buffer: ByteArray): Boolean {
        var offset = 0
        while (offset < buffer.size) {
            val read = read(buffer, offset, buffer.size - offset)
            if (read <= 0) {
                return if (offset == 0) false else throw IOException("Malformed encrypted frame")
            }
            offset += read
        }
        return true
    }

    private fun decryptToString(secretKey: SecretKey, iv: ByteArray, cipherText: ByteArray): String? {
        val plainText = AesGcmCrypto.decrypt(secretKey, iv, cipherText) ?: return null
        return String(plainText, StandardCharsets.UTF_8)
    }

    private fun writeEncryptedText(text: String): Boolean {
        return try {
            val secretKey = buildSecretKey() ?: return false
            val frame = encryptFrame(secretKey, text) ?: return false
            val encoded = ByteArrayOutputStream().use { output ->
                output.write(FILE_MAGIC)
                output.write(frame)
                output.toByteArray()
            }
            actualFile.writeBytes(encoded)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Refuses to append to an existing file that lacks the magic header, so frames are never added
     * to plaintext or unknown content.
     */
    private fun appendEncryptedText(text: String): Boolean {
        return try {
            if (!actualFile.exists()) {
                return writeEncryptedText(text)
            }
            if (!actualFile.hasCryptoHeader()) {
                return false
            }
            val secretKey = buildSecretKey() ?: return false
            val frame = encryptFrame(secretKey, text) ?: return false
            actualFile.appendBytes(frame)
            true
        } catch (_: Exception) {
            false
        }
    }

    // Frame layout: 12-byte IV, 4-byte cipher text length, cipher text.
    private fun encryptFrame(secretKey: SecretKey, text: String): ByteArray? {
        val payload = text.toByteArray(StandardCharsets.UTF_8)
        val encrypted = AesGcmCrypto.encrypt(secretKey, payload) ?: return null
        // Treats the first 12 bytes of AesGcmCrypto.encrypt output as the IV and the rest as
        // ciphertext; decrypt is later given the IV and ciphertext separately.
        val iv = encrypted.copyOfRange(0, AesGcmCrypto.IV_SIZE_BYTES)
        val cipherText = encrypted.copyOfRange(AesGcmCrypto.IV_SIZE_BYTES, encrypted.size)
        val lengthBytes = ByteBuffer.allocate(FRAME_LENGTH_SIZE_BYTES).putInt(cipherText.size).array()
        return ByteArrayOutputStream().use { output ->
            output.write(iv)
            output.write(lengthBytes)
            output.write(cipherText)
            output.toByteArray()
        }
    }

    /**
     * The key material joins the package name, the signing certificate digest and a fixed purpose
     * string with colons. If the digest is empty, there is no key: writes return false and reads
     * throw. A change in any of the three parts changes the material, so frames written earlier
     * fail to decrypt.
     */
    private fun buildSecretKey(): SecretKey? {
        val signingCertSha256ListDigest =
                AppManager.signingCertSha256ListDigest
        if (signingCertSha256ListDigest.isEmpty()) return null
        val material = listOf(
            MSDK.application.packageName,
                signingCertSha256ListDigest,
            KEY_PURPOSE
        ).joinToString(":")
        return AesGcmCrypto.deriveKey(material)
    }
}
