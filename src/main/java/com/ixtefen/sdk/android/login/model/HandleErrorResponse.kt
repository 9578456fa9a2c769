/*
 * Maps a response's error code to a login error; two codes map to each of INVALID_TOKEN and
 * INVALID_LOGIN_STATUS, and unknown codes return the response's commonError.
 */
package com.ixtefen.sdk.android.login.model

import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.model.DataResponse
import com.ixtefen.sdk.android.model.MSDKError

internal fun DataResponse<*>.getError(): MSDKError {
    return when (error) {
        "invalid_token" -> LoginError.INVALID_TOKEN
        "error_token" -> LoginError.INVALID_TOKEN
        "unauthenticated" -> LoginError.INVALID_LOGIN_STATUS
        "error_account_too_new" -> LoginError.ACCOUNT_TOO_NEW
        "error_unauthenticated" -> LoginError.INVALID_LOGIN_STATUS
        "error_account_status_ineligible" -> LoginError.ACCOUNT_STATUS_INELIGIBLE
        else -> commonError
    }
}
