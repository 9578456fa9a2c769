/*
 * Outcome of a registration form: the result, and when its dialog is shown and closed.
 */
package com.ixtefen.sdk.android.registration.form

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.user.identification.model.RegistrationFormResult

internal interface RegistrationFormCallback {
    fun onResult(result: Result<RegistrationFormResult>)

    fun onDialogShown()

    fun onDialogClosed()
}
