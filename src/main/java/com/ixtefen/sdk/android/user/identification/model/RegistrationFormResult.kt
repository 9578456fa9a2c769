/*
 * How a registration form ended: whether the user skipped it and whether the user is identified.
 */
package com.ixtefen.sdk.android.user.identification.model

internal class RegistrationFormResult(
    gameRequirement: GameRequirement,
    hasSkipped: Boolean,
    hasIdentified: Boolean,
    isFormDisplayedOnResult: Boolean,
) {
    val hasUserSkipped: Boolean = hasSkipped
    val hasUserIdentified: Boolean = hasIdentified
}
