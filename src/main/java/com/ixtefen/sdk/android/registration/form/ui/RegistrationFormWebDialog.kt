/*
 * Uses the registration-form dialog and turns each report from the page into a
 * RegistrationFormResult for a RegistrationFormCallback.
 */
package com.ixtefen.sdk.android.registration.form.ui

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.registration.form.RegistrationFormCallback
import com.ixtefen.sdk.android.registration.form.jsInterface.RegistrationFormJsInterface
import com.ixtefen.sdk.android.user.identification.model.GameRequirementResponse
import com.ixtefen.sdk.android.user.identification.model.RegistrationFormResult

internal class RegistrationFormWebDialog(
    activity: Activity,
    private val gameRequirement: GameRequirementResponse,
    private val callback: RegistrationFormCallback,
): BaseRegistrationFormWebDialog(activity, gameRequirement) {
    override val jsCallback = RegistrationFormJsInterface.Callback { hasSkipped, hasIdentified, errorMessage ->
        val res = when {
            // Skipping is not a failure here. Unless an error message arrives, the result is
            // Success with the built requirement, both flags as given and a fixed true. For
            // example, hasSkipped=true, hasIdentified=false and an empty message give
            // Success(RegistrationFormResult(req, true, false, true)).
            errorMessage.isNotEmpty() -> Result.Failure(CommonError.JAVASCRIPT_ERROR.withCauseMessage(errorMessage))
            else -> Result.Success(
                RegistrationFormResult(
                    gameRequirement.buildRequirement(),
                    hasSkipped, hasIdentified, true
                )
            )
        }
        // Runs on every report, so if the page reports more than once, the callback receives each
        // result.
        callback.onResult(res)
    }
}
