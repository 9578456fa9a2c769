/*
 * Picks the encrypted or plain TextFile implementation for a file from the crypto flag.
 */
package com.ixtefen.sdk.android.security

import java.io.File

internal object TextFileFactory {
    fun createTextFile(file: File, crypto: Boolean): TextFile {
        return if (crypto) {
            CryptoTextFile(file)
        } else {
            NormalTextFile(file)
        }
    }
}
