/*
 * Base for the AES helpers: subclasses supply encrypt and decrypt, and deriveKey turns a seed
 * string into an AES key by hashing it.
 */
package com.ixtefen.sdk.android.security

import com.ixtefen.sdk.android.exts.toSha256
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

abstract class AesCrypto {
    fun deriveKey(seed: String): SecretKey {
        // No salt is mixed in, so the same seed always gives the same key.
        val keyBytes = seed.toSha256()
        return SecretKeySpec(keyBytes, "AES")
    }

    abstract fun encrypt(key: SecretKey, plaintext: ByteArray): ByteArray?

    abstract fun decrypt(key: SecretKey, ciphertext: ByteArray): ByteArray?
}
