/*
 * Starts a platform's sign-in for a login.
 */
package com.ixtefen.sdk.android.login.handler

import com.ixtefen.sdk.android.login.model.LoginParams

interface ILoginAuthHandler {
    fun authorize(loginParams: LoginParams)
}
