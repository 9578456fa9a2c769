package com.ixtefen.sdk.android.exts

import java.security.MessageDigest

/**
 * The SHA-256 digest (32 bytes) of the UTF-8 bytes.
 */
fun String.toSha256(): ByteArray = MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8))

fun String.toIntOrElse(default: Int): Int = toIntOrNull() ?: default
