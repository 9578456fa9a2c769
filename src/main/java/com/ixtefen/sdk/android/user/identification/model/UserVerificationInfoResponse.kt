/*
 * Extends the base verification response with status, age group, source and guardian binding. It
 * turns parsed data into an immutable UserVerificationInfo or, when timing data is complete, an
 * AntiAddictionInfo.
 */
package com.ixtefen.sdk.android.user.identification.model

import com.google.gson.annotations.SerializedName

internal class UserVerificationInfoResponse : BaseUserVerificationInfoResponse() {

    @SerializedName("verification_status")
    var verificationStatus = ""
    @SerializedName("age_group")
    var ageGroup = ""
    @SerializedName("verify_source")
    var verifySource: Int = 0
    @SerializedName("has_bound_guardian")
    var hasBoundGuardian: Boolean = false

    fun buildInfo() = UserVerificationInfo(verificationStatus, ageGroup, verifySource, hasBoundGuardian)

    fun buildAntiAddictionInfo(): AntiAddictionInfo? {
        // The mutable properties are copied into locals so Kotlin can smart-cast them to non-null
        // types in the check below.
        val playable = isPlayable
        val nextOpen = nextOpenTime
        val nextClose = nextCloseTime
        val serverTime = serverTime
        if (playable != null && nextOpen != null && nextClose != null && serverTime != null) {
            return AntiAddictionInfo(
                isPlayable = playable,
                nextOpenTime = nextOpen,
                nextCloseTime = nextClose,
                serverTime = serverTime
            )
        }

        // If any one of the four is missing, for example nextCloseTime, the result is null rather
        // than a partial object.
        return null
    }
}
