/*
 * Facebook login for platform type 3: the Facebook login screen gives a Facebook token, which is
 * exchanged for an SDK token. A token the server refuses signs out of Facebook.
 */
package com.ixtefen.sdk.android.login.facebook

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.facebook.login.LoginManager
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.facebook.api.FacebookLoginApi
import com.ixtefen.sdk.android.login.facebook.model.FacebookLoginParams
import com.ixtefen.sdk.android.login.handler.ThirdPartyAuthHandler
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.unwrap
import com.ixtefen.sdk.android.model.PlatformType

/**
 * Signs in with Facebook and trades the resulting access token for an SDK token. The
 * FacebookAuthManager hands its result to the callback set on it. On success, the token string
 * goes to exchangeToken, which then calls requestExchangeToken. On failure, the error goes
 * unchanged to this handler's own callback.
 */
internal class FacebookAuthHandler(
    activity: Activity,
    activityResultCaller: ActivityResultCaller,
) : ThirdPartyAuthHandler(activity) {

    private val authManager = FacebookAuthManager(activity, activityResultCaller).apply {
        // The manager keeps one callback, so every Facebook outcome, whether a cached token or a
        // result from the login screen, takes this path.
        setCallback { result ->
            when (result) {
                is Result.Success -> exchangeToken(result.data.token)
                is Result.Failure -> callback?.onResult(result)
            }
        }
    }

    override val platformType: Int = PlatformType.FACEBOOK

    override fun authorize(loginParams: LoginParams) {
        // A WrappedLoginParams is unwrapped first. Params that are not FacebookLoginParams, for
        // example a plain LoginParams, fall back to the manager's default permission,
        // PUBLIC_PROFILE.
        val params = loginParams.unwrap() as? FacebookLoginParams
        if (params != null) authManager.login(params.permissions) else authManager.login()
    }

    override suspend fun requestExchangeToken(
        tokenParams: StringTokenParams,
        grant: Boolean,
        scenario: LoginScenario
    ): Result<AuthTokenResponse> {
        // The scenario goes over the wire as its string value, not as the enum.
        return FacebookLoginApi.exchangeFacebookToken(tokenParams.token, grant, scenario.value)
    }

    /**
     * Only the local Facebook SDK session is logged out, so this always reports true.
     */
    override suspend fun clearThirdPartySession(): Boolean {
        LoginManager.getInstance().logOut()
        return true
    }
}
