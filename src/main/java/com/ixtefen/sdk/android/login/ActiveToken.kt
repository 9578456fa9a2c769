/*
 * The token of the active login session, for the SDK's other modules.
 */
package com.ixtefen.sdk.android.login

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.model.AuthToken

fun getActiveToken(): AuthToken? = AccountManagerInternal.activeSession?.token

// A missing or no longer valid token fails with INVALID_TOKEN.
suspend fun obtainActiveToken(): Result<AuthToken> =
    getActiveToken()?.takeIf { it.isValid }?.let { Result.Success(it) }
        ?: Result.Failure(LoginError.INVALID_TOKEN withCauseMessage "no active token")
