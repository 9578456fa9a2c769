/*
 * Starts a platform's sign-in asked for from inside a web login page.
 */
package com.ixtefen.sdk.android.login.handler

import com.ixtefen.sdk.android.login.model.LoginParams

interface SecondaryLoginAuthHandler {
    val platformType: Int

    fun authorize(loginParams: LoginParams)
}
