/*
 * Maps the error codes the OAuth server gives for a token to login errors.
 */
package com.ixtefen.sdk.android.login.api

import com.ixtefen.sdk.android.model.MSDKError

enum class TokenErrorReason(val value: String, val error: MSDKError) {
    INVALID_GRANT("invalid_grant", LoginError.ACCESS_TOKEN_INVALID_GRANT),
    INVALID_TOKEN("invalid_token", LoginError.INVALID_TOKEN),
    ERROR_TOKEN("error_token", LoginError.INVALID_TOKEN),
    ERROR_TOKEN_SESSION("error_token_session", LoginError.INVALID_LOGIN_STATUS),
    TOKEN_EXPIRED("error_token_expired", LoginError.ACCESS_TOKEN_EXPIRED),
    USER_BANNED("error_user_banned", LoginError.USER_BANNED),
    ACCOUNT_SWAPPED("error_account_swapped", LoginError.ACCOUNT_SWAPPED);

    companion object {
        // Unknown codes give null, so callers can fall back to their own error.
        fun toError(code: String?): MSDKError? = entries.firstOrNull { it.value == code }?.error
    }
}
