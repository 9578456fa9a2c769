/*
 * Holds a real-name check result; ageGroup defaults to empty.
 */
package com.ixtefen.sdk.android.login.model

class RealNameInfo(
    val isVerified: Boolean,
    val age: Int,
    val ageGroup: String = ""
)
