/*
 * Immutable requirement values, built from a parsed response by
 * BaseGameRequirementResponse.buildRequirement.
 */
package com.ixtefen.sdk.android.user.identification.model

internal class GameRequirement(
    val isRequired: Boolean,
    val gameMinimumAge: Int,
    val govMinimumAge: Int,
    val isSkippable: Boolean,
    val verifyOrder: List<String>,
    val policyRegion: String,
    val guardianBindEnable: Boolean
)
