/*
 * Applies AES in CBC mode with PKCS5 padding, using one IV that both directions share. Each call
 * builds a new Cipher, and any exception during setup or processing returns null.
 */
package com.ixtefen.sdk.android.security

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

object AesCbcCrypto : AesCrypto() {
    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    /**
     * Its 16 bytes match the AES block size. The IV is not stored with the output, so decrypt can
     * only read data made with this same IV.
     */
    private val fixedIv = IvParameterSpec(ByteArray(16))

    override fun encrypt(key: SecretKey, plaintext: ByteArray): ByteArray? {
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, key, fixedIv)
            // Output is padded up to a multiple of 16 bytes. For example, 20 bytes in gives 32
            // out, and 16 in also gives 32.
            cipher.doFinal(plaintext)
        } catch (_: Exception) {
            null
        }
    }

    override fun decrypt(key: SecretKey, ciphertext: ByteArray): ByteArray? {
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, key, fixedIv)
            // A padding mismatch, as a wrong key often causes, throws here and yields null.
            cipher.doFinal(ciphertext)
        } catch (_: Exception) {
            null
        }
    }
}
