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
    override val jsCallback = RegistrationFormJsInterface.Callback { cancelled, result, error ->
        val res = when {
            error.isNotEmpty() -> Result.Failure(CommonError.JAVASCRIPT_ERROR.withCauseMessage(error))
            else -> Result.Success(
                RegistrationFormResult(
                    gameRequirement.buildRequirement(),
                    cancelled, result, true
                )
            )
        }
        callback.onResult(res)
    }
}
