/*
 * Ends the login session on the OAuth server.
 */
package com.ixtefen.sdk.android.login.handler

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.api.LoginApi
import com.ixtefen.sdk.android.login.model.AuthToken

suspend fun serverLogout(accessToken: String, token: AuthToken): Result<String> =
    LoginApi.logout(accessToken, token.refreshToken.orEmpty())
