/*
 * One login session: its token and its status. A session made with a token starts as
 * TOKEN_AVAILABLE, one without starts as CREATED.
 */
package com.ixtefen.sdk.android.login.model

class LoginSession(var token: AuthToken?) {

    var status: LoginSessionStatus =
        if (token != null) LoginSessionStatus.TOKEN_AVAILABLE else LoginSessionStatus.CREATED

    // Drops the token and closes the session.
    fun invalid() {
        token = null
        status = LoginSessionStatus.CLOSED
    }

    fun matchToken(type: Int): Boolean =
        token?.let { it.loginPlatform == type || it.originalPlatform == type } ?: false
}
