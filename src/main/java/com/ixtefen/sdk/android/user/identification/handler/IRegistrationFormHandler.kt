/*
 * Declares the extra asynchronous lookups a registration-form handler adds to the base
 * identification contract, each keyed by region.
 */
package com.ixtefen.sdk.android.user.identification.handler

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.user.identification.AntiAddictionCallback
import com.ixtefen.sdk.android.user.identification.model.GameRequirement
import com.ixtefen.sdk.android.user.identification.model.UserVerificationInfoResponse

internal interface IRegistrationFormHandler: UserIdentificationHandler {

    /**
     * The IP country goes with the region here; the form requirement is delivered through the
     * callback.
     */
    fun getIdentificationFormRequirement(
        region: String,
        ipCountry: String,
        callback: Callback<GameRequirement>
    )

    fun getAntiAddictionInfo(region: String, callback: AntiAddictionCallback)

    fun getUserVerificationInfo(
        region: String,
        callback: Callback<UserVerificationInfoResponse>
    )

}
