package com.ixtefen.sdk.android.user.identification.model

/**
 * Immutable snapshot of verification status, age group, source and guardian binding.
 */
internal class UserVerificationInfo(
    val verificationStatus: String,
    val ageGroup: String,
    val verifySource: Int,
    val hasBoundGuardian: Boolean,
)
