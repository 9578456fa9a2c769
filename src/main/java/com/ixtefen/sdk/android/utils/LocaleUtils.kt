package com.ixtefen.sdk.android.utils

import android.content.res.Resources
import java.util.Locale

object LocaleUtils {

    /**
     * The first locale of the system's configuration.
     */
    fun getLocale(): Locale = Resources.getSystem().configuration.locales[0] ?: Locale.getDefault()

    val locale: Locale
        @JvmName("locale") get() = getLocale()

    /**
     * "language_COUNTRY", or the language alone when the locale has no country.
     */
    fun convertToString(locale: Locale): String =
        if (locale.country.isEmpty()) locale.language else "${locale.language}_${locale.country}"

    /**
     * The inverse of [convertToString]; "-" is read like "_".
     */
    fun parseLocale(locale: String): Locale {
        val parts = locale.split('_', '-')
        return if (parts.size > 1) Locale(parts[0], parts[1]) else Locale(parts[0])
    }
}
