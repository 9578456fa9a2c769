/*
 * Groups stateless crypto helpers: random password generation, HMAC-SHA256 and MD5 hex digests,
 * and AES encryption wrapped in Base64. Failures are absorbed rather than thrown. The HMAC and AES
 * helpers return an empty string, and md5 returns Result.Failure.
 */
package com.ixtefen.sdk.android.utils

import android.util.Base64
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.toSha256
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.security.AesEcbCrypto
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object SecurityUtils {

    private const val HMAC_SHA256 = "HmacSHA256"

    /**
     * Builds a 46-symbol alphabet of 10 digits, 26 lowercase letters and 10 punctuation marks,
     * with no uppercase letters.
     */
    private fun createStringSymbols(): CharArray {
        val builder = StringBuilder()
        for (i in '0'.code..'9'.code) {
            builder.append(i.toChar())
        }
        for (i in 'a'.code..'z'.code) {
            builder.append(i.toChar())
        }
        val symbols = "!@#\$%^&*()"
        for (i in symbols.indices) {
            builder.append(symbols[i])
        }
        return builder.toString().toCharArray()
    }


    /**
     * Each position draws an index uniformly over the alphabet from SecureRandom. A new
     * SecureRandom and a new alphabet are made on every call.
     */
    private fun generateRandomString(length: Int = 64): String {
        val chars = CharArray(length)
        var i = 0
        val random = SecureRandom()
        val symbols = createStringSymbols()
        while (i < length) {
            chars[i] = symbols[random.nextInt(symbols.size)]
            i++
        }
        return String(chars)
    }

    /**
     * Hashes the 64-character random string with toSha256 and encodes the digest with HexUtils.
     * The output characters therefore come from that encoding, not from the alphabet above.
     */
    fun generate64charPassword(): String = HexUtils.toHexBinary(generateRandomString().toSha256())

    fun hmacSha256Digest(key: String, message: String): String {
        return try {
            // Both the key and the message are encoded with Kotlin's default UTF-8 toByteArray.
            val signingKey = SecretKeySpec(key.toByteArray(), HMAC_SHA256)
            val mac = Mac.getInstance(HMAC_SHA256)

            mac.init(signingKey)

            val rawHash = mac.doFinal(message.toByteArray())

            val hex = StringBuilder(rawHash.size * 2)

            for (b in rawHash) {
                // Masking with 0xFF removes sign extension, and single digits get a leading zero.
                // Example: byte -1 gives ff, and byte 10 gives a, padded to 0a.
                val digits = Integer.toHexString((b.toInt() and 0xFF))
                if (digits.length == 1) {
                    hex.append('0')
                }

                hex.append(digits)
            }

            hex.toString()
        } catch (e: Exception) {
            // Any failure is logged and returned as an empty string, which callers must treat as
            // no digest.
            Logger.w(e, false)
            ""
        }

    }


    /**
     * MD5 hash
     *
     * @param content The input string that you need to hash
     * @return Failure with [CommonError.MD5_ERROR] if hashing fails or yields an empty string,
     *  otherwise Success with the lowercase hex MD5 string
     */
    fun md5(content: String): Result<String> {
        val result: String? =
            runCatching {
                MessageDigest.getInstance("MD5")
                    .digest(content.toByteArray())
                    .joinToString("") {
                        // Setting bit 0x100 forces three hex digits, then substring(1, 3) keeps
                        // the last two. Example: byte 10 gives 10a then 0a, and byte -1 gives 1ff
                        // then ff.
                        Integer.toHexString(it.toInt() and 0xFF or 0x100).substring(1, 3)
                    }
            }.getOrNull()

        return if (result.isNullOrEmpty()) {
            Result.Failure(CommonError.MD5_ERROR)
        } else {
            Result.Success(result)
        }
    }

    /**
     * The plaintext is UTF-8 encoded, and a null result or any Throwable yields an empty string.
     * Base64.DEFAULT adds line breaks to long output and ends it with a newline.
     */
    fun encryptAES(plainText: String, secretKey: String): String {
        return try {
            AesEcbCrypto.encrypt(
                AesEcbCrypto.deriveKey(secretKey),
                plainText.toByteArray(Charsets.UTF_8)
            )?.let { Base64.encodeToString(it, Base64.DEFAULT) }.orEmpty()
        } catch (e: Throwable) {
            ""
        }
    }

    /**
     * Reverses encryptAES using the same key derivation. Bad Base64, a null decrypt result or any
     * Throwable gives an empty string, which looks the same as an empty plaintext.
     */
    fun decryptAES(cipherText: String, secretKey: String): String {
        return try {
            AesEcbCrypto.decrypt(
                AesEcbCrypto.deriveKey(secretKey),
                Base64.decode(cipherText, Base64.DEFAULT)
            )?.toString(Charsets.UTF_8)
                .orEmpty()
        } catch (e: Throwable) {
            ""
        }
    }
}
