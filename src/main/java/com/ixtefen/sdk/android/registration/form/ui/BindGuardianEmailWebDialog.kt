/*
 * Uses the registration-form dialog with guardian=1 added to the URL, and reduces the page's
 * report to bare success or failure for a Callback<String>, ignoring the identified flag.
 */
package com.ixtefen.sdk.android.registration.form.ui

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.registration.form.jsInterface.RegistrationFormJsInterface
import com.ixtefen.sdk.android.user.identification.model.GameRequirementResponse

internal class BindGuardianEmailWebDialog(
    activity: Activity,
    gameRequirement: GameRequirementResponse,
    callback: Callback<String>,
): BaseRegistrationFormWebDialog(activity, gameRequirement) {
    override val jsCallback = RegistrationFormJsInterface.Callback { hasSkipped, _, errorMessage ->
        val res = when {
            // An error message wins over the skip flag. A non-empty message yields
            // JAVASCRIPT_ERROR carrying it even when hasSkipped is true, and a skip alone yields
            // USER_CANCELLED.
            errorMessage.isNotEmpty() -> Result.Failure(CommonError.JAVASCRIPT_ERROR.withCauseMessage(errorMessage))
            hasSkipped -> Result.Failure(CommonError.USER_CANCELLED)
            else -> Result.SUCCESS
        }
        callback.onResult(res)
    }

    /**
     * Keeps every base parameter and adds one.
     */
    override fun buildUrlParams() = super.buildUrlParams().apply { put("guardian", "1") }
}
