/*
 * Applies AES in ECB mode with PKCS5 padding and no IV. Each call builds a new Cipher and returns
 * null on any exception.
 */
package com.ixtefen.sdk.android.security

import javax.crypto.Cipher
import javax.crypto.SecretKey

internal object AesEcbCrypto : AesCrypto() {
    private const val TRANSFORMATION = "AES/ECB/PKCS5Padding"

    override fun encrypt(key: SecretKey, plaintext: ByteArray): ByteArray? {
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // ECB takes no parameter spec, so the output depends only on the key and the
            // plaintext.
            cipher.init(Cipher.ENCRYPT_MODE, key)
            cipher.doFinal(plaintext)
        } catch (_: Exception) {
            null
        }
    }

    override fun decrypt(key: SecretKey, ciphertext: ByteArray): ByteArray? {
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, key)
            // A wrong key or bad length throws inside doFinal, and the catch turns that into null.
            cipher.doFinal(ciphertext)
        } catch (_: Exception) {
            null
        }
    }
}
