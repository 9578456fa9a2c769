/*
 * Holds lowercase region codes and two string helpers. isRegion matches any given code ignoring
 * case, and normalizedRegion falls back to the device locale's country when the string is empty.
 */
package com.ixtefen.sdk.android.model

import com.ixtefen.sdk.android.utils.LocaleUtils

object LocaleRegion {
    const val CN = "cn"
    const val KR = "kr"
    const val BR = "br"
    const val TR = "tr"
    const val US = "us"
    const val VN = "vn"

    fun String.isRegion(vararg regions: String) = regions.any { equals(it, ignoreCase = true) }

    fun String.normalizedRegion() = ifEmpty { LocaleUtils.getLocale().country }
}
