package com.ixtefen.sdk.android.user.identification.model

/**
 * Request inputs; forceDisplay defaults to false, and Java gets overloaded constructors.
 */
internal class UserIdentificationParams @JvmOverloads constructor(
    val region: String = "",
    val ipCountry: String = "",
    val forceDisplay: Boolean = false,
)
