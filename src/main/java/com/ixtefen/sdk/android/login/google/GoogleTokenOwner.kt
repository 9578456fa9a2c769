/*
 * Exposes the last signed-in Google account's ID token as the access token, read fresh on every
 * access. No account, an expired account or a missing ID token each give an empty string.
 */
package com.ixtefen.sdk.android.login.google

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.login.handler.LoginTokenOwner
import com.google.android.gms.auth.api.signin.GoogleSignIn

internal class GoogleTokenOwner : LoginTokenOwner {
    override val accessToken: String
        get() = GoogleSignIn.getLastSignedInAccount(MSDK.application)?.run {
            if (!isExpired) {
                this.idToken.orEmpty()
            } else ""
        }.orEmpty()
}
