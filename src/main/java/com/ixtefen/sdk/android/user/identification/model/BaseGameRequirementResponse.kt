/*
 * Holds game requirement fields that Gson maps from JSON keys, keeping the defaults below when
 * keys are absent. It converts them into an immutable GameRequirement or a RegistrationFormResult.
 */
package com.ixtefen.sdk.android.user.identification.model

import com.google.gson.annotations.SerializedName

internal open class BaseGameRequirementResponse {

    @SerializedName("is_form_required")
    var isRequired: Boolean = false
    @SerializedName("guardian_bind_enabled")
    var guardianBindEnable: Boolean = false
    @SerializedName("game_min_age")
    var gameMinimumAge: Int = 0
    @SerializedName("gov_min_age")
    var govMinimumAge: Int = 0
    @SerializedName("is_skippable")
    var isSkippable: Boolean = false
    @SerializedName("verify_order")
    var verifyOrder: List<String> = emptyList()
    @SerializedName("policy_region")
    var policyRegion: String = ""

    /**
     * Arguments are positional, so they must follow GameRequirement's constructor order, where
     * guardianBindEnable comes last.
     */
    fun buildRequirement() = GameRequirement(
        isRequired,
        gameMinimumAge,
        govMinimumAge,
        isSkippable,
        verifyOrder,
        policyRegion,
        guardianBindEnable
    )

    /**
     * Adds the skip and identification flags from the verification response; wasFormDisplayed
     * passes through unchanged.
     */
    fun buildResult(response: UserVerificationInfoResponse, wasFormDisplayed: Boolean): RegistrationFormResult {
        return RegistrationFormResult(
            buildRequirement(),
            hasSkipped = response.hasSkipped,
            hasIdentified = response.hasIdentified,
            isFormDisplayedOnResult = wasFormDisplayed
        )
    }
}
