/*
 * Outcome of an identification request: when its form is shown and closed, and the result.
 */
package com.ixtefen.sdk.android.user.identification

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.user.identification.model.UserIdentificationResult

internal interface UserIdentificationCallback {
    fun onFormShown()

    fun onFormClosed()

    fun onResult(result: Result<UserIdentificationResult>)
}
