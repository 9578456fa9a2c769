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

    fun isRegion(region: String, vararg regions: String) = regions.any { region.equals(it, ignoreCase = true) }

    fun normalizedRegion(region: String) = region.ifEmpty { LocaleUtils.getLocale().country }
}
