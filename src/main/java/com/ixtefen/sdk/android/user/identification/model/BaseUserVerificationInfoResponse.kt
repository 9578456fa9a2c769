/*
 * Gson-mapped base for verification info responses: identification and skip flags, guardian
 * status, play-window timing, and personal fields such as name, date of birth and mobile.
 */
package com.ixtefen.sdk.android.user.identification.model

import com.google.gson.annotations.SerializedName

internal open class BaseUserVerificationInfoResponse {

    @SerializedName("has_user_identified")
    var hasIdentified: Boolean = false
    @SerializedName("has_user_skipped")
    var hasSkipped: Boolean = false
    @SerializedName("is_guardian")
    var isGuardian: Boolean = false
    /**
     * These four nullable values stay null when the JSON omits them. Anti-addiction info is built
     * only when all four are present.
     */
    @SerializedName("is_playable")
    var isPlayable: Boolean? = null
    @SerializedName("next_open_time")
    var nextOpenTime: Long? = null
    @SerializedName("next_close_time")
    var nextCloseTime: Long? = null
    @SerializedName("server_time")
    var serverTime: Long? = null

    @SerializedName("name")
    var name = ""
    @SerializedName("dob")
    var dateOfBirth: String = ""
    @SerializedName("mobile")
    var mobile = ""
    @SerializedName("prefill_mobile")
    var prefillMobile = ""

}
