/*
 * Decides whether a file holds encrypted text, by its name suffix or a header check.
 */
package com.ixtefen.sdk.android.security

import java.io.File

internal val File.isCrypto: Boolean
    get() = isCryptoFileName() || with(CryptoTextFile) { hasCryptoHeader() }

internal fun File.isCryptoFileName(): Boolean = nameWithoutExtension.endsWith(CryptoTextFile.FILE_NAME_SUFFIX)
