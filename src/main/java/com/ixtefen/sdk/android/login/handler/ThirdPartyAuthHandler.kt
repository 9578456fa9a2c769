/*
 * A third-party sign-in whose outcome is one token string, exchanged for an SDK token.
 */
package com.ixtefen.sdk.android.login.handler

import android.app.Activity

internal abstract class ThirdPartyAuthHandler(
    activity: Activity,
) : BaseThirdPartyAuthHandler<ThirdPartyAuthHandler.StringTokenParams>(activity) {

    class StringTokenParams(val token: String) : TokenParams {
        override fun isValid(): Boolean = token.isNotEmpty()
    }

    fun exchangeToken(token: String?) {
        exchangeToken(StringTokenParams(token.orEmpty()))
    }
}
