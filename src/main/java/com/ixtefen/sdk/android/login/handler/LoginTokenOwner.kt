/*
 * Contract for objects that hold a platform's token; the defaults let implementers override only
 * what they support.
 */
package com.ixtefen.sdk.android.login.handler

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.model.CommonError

interface LoginTokenOwner {
    val accessToken: String get() = ""

    fun refreshToken(
        session: LoginSession,
        loginParams: LoginParams,
        callback: Callback<AuthToken>
    ) {
        // Without an override, refresh always fails with UNSUPPORTED_OPERATION, and accessToken
        // defaults to an empty string.
        callback.onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage(null)))
    }
}
