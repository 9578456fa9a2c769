/*
 * Carries region and IP country; @JvmOverloads lets Java callers omit trailing arguments.
 */
package com.ixtefen.sdk.android.user.identification.model

internal class BindGuardianEmailParams @JvmOverloads constructor(
    val region: String = "",
    val ipCountry: String = "",
)
