/*
 * Encrypts with AES-GCM under a random 12-byte IV per call. The output is laid out as IV,
 * ciphertext, then a 16-byte tag, so the single-array decrypt can split the IV back off. Tampered
 * data or a wrong key fails the tag check and yields null. The three-argument decrypt serves
 * callers that keep the IV and the data apart.
 */
package com.ixtefen.sdk.android.security

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object AesGcmCrypto : AesCrypto() {
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    /**
     * Public, and equal to the prefix length that encrypt writes and decrypt strips.
     */
    const val IV_SIZE_BYTES = 12
    /**
     * Appended by doFinal as 16 bytes after the ciphertext.
     */
    private const val TAG_SIZE_BITS = 128

    override fun encrypt(key: SecretKey, plaintext: ByteArray): ByteArray? {
        return try {
            val iv = ByteArray(IV_SIZE_BYTES)
            // A fresh IV for each call means equal plaintexts under one key give different
            // outputs.
            SecureRandom().nextBytes(iv)

            val cipher = Cipher.getInstance(TRANSFORMATION)
            val spec = GCMParameterSpec(TAG_SIZE_BITS, iv)
            cipher.init(Cipher.ENCRYPT_MODE, key, spec)

            val ciphertextWithTag = cipher.doFinal(plaintext)
            // Prepend IV to the ciphertext
            iv + ciphertextWithTag
        } catch (_: Exception) {
            null
        }
    }

    override fun decrypt(key: SecretKey, ciphertext: ByteArray): ByteArray? {
        // Rejects inputs of 12 bytes or fewer before copying. Valid input is longer: encrypting 5
        // bytes gives 12 + 5 + 16 = 33 bytes.
        if (ciphertext.size <= IV_SIZE_BYTES) return null
        
        return try {
            // Extract IV from the beginning of the ciphertext
            val iv = ciphertext.copyOfRange(0, IV_SIZE_BYTES)
            val data = ciphertext.copyOfRange(IV_SIZE_BYTES, ciphertext.size)
            
            // The overload already returns null on failure, so the outer catch only covers the
            // copies.
            decrypt(key, iv, data)
        } catch (_: Exception) {
            null
        }
    }

    fun decrypt(key: SecretKey, iv: ByteArray, ciphertext: ByteArray): ByteArray? {
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            val spec = GCMParameterSpec(TAG_SIZE_BITS, iv)
            cipher.init(Cipher.DECRYPT_MODE, key, spec)

            // doFinal checks the tag before releasing any plaintext and throws on a mismatch.
            cipher.doFinal(ciphertext)
        } catch (_: Exception) {
            null
        }
    }
}
