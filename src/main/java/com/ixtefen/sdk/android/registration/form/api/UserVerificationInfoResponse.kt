package com.ixtefen.sdk.android.registration.form.api

import com.ixtefen.sdk.android.user.identification.model.AntiAddictionInfo
import com.ixtefen.sdk.android.user.identification.model.UserVerificationInfo
import com.google.gson.annotations.SerializedName

class UserVerificationInfoResponse : BaseUserVerificationInfoResponse() {

    @SerializedName("verification_status")
    var verificationStatus: String = ""

    @SerializedName("age_group")
    var ageGroup: String = ""

    fun buildInfo() = UserVerificationInfo(verificationStatus, ageGroup)

    /**
     * Returns null unless all four anti-addiction fields are present, so a partial response yields
     * no info rather than defaults.
     */
    fun buildAntiAddictionInfo(): AntiAddictionInfo? {
        // nullable
        val isPlayable = isPlayable
        val nextOpenTime = nextOpenTime
        val nextCloseTime = nextCloseTime
        val serverTime = serverTime
        return if (
            isPlayable != null &&
            nextOpenTime != null &&
            nextCloseTime != null &&
            serverTime != null
        ) {
            AntiAddictionInfo(isPlayable, nextOpenTime, nextCloseTime, serverTime)
        } else null
    }
}
