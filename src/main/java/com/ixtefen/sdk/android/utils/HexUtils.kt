package com.ixtefen.sdk.android.utils

object HexUtils {

    /**
     * Lower-case hex, two digits a byte.
     */
    fun toHexBinary(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
