/*
 * What the registration form page gets from msdkRegistrationForm.getRequirement: the game's
 * requirement and the user's verification info.
 */
package com.ixtefen.sdk.android.registration.form.jsInterface.model

import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.user.identification.model.BaseGameRequirementResponse
import com.ixtefen.sdk.android.user.identification.model.UserVerificationInfoResponse

internal class RegistrationRequirement(
    @SerializedName("game_requirement")
    val gameRequirement: BaseGameRequirementResponse,
    @SerializedName("user_verification_info_requirement")
    val userVerificationInfoRequirement: UserVerificationInfoResponse,
)
