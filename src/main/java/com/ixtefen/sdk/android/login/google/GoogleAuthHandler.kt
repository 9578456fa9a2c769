/*
 * Runs Google sign-in for platform type 8 through the native GoogleSignInClient, and falls back to
 * GoogleWebAuthHandler when building that client failed. authorize reuses a cached, unexpired
 * account's ID token when there is one. Otherwise it launches the sign-in intent, whose outcome
 * comes back through onActivityResult. Both paths end in the inherited exchangeToken, and
 * requestExchangeToken sends the token to GoogleLoginApi. Failures and cancellation reach the
 * caller as Result.Failure through callback.
 */
package com.ixtefen.sdk.android.login.google

import android.app.Activity

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.contract.ActivityResultContracts

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.launchSafely
import com.ixtefen.sdk.android.exts.withCause
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.google.api.GoogleLoginApi
import com.ixtefen.sdk.android.login.handler.ThirdPartyAuthHandler
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.model.PlatformType
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException

internal class GoogleAuthHandler internal constructor(
    private val activity: Activity,
    activityResultCaller: ActivityResultCaller,
) : ThirdPartyAuthHandler(activity), ActivityResultCallback<ActivityResult> {

    private val googleSignInClient = GoogleSignInClientBuilder(activity).build()
    private val webAuthHandler = GoogleWebAuthHandler(activity)
    /**
     * AndroidX requires registerForActivityResult before the caller reaches STARTED, so this
     * handler must be constructed early. Results arrive at onActivityResult because this class is
     * the callback.
     */
    private val activityResultLauncher =
        activityResultCaller.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this)

    override val platformType: Int = PlatformType.GOOGLE

    @Suppress("DEPRECATION")
    override fun authorize(loginParams: LoginParams) {

        // Without a native sign-in client, fall back to the web flow
        if (googleSignInClient is Result.Failure) {
            webAuthHandler.authorize(loginParams)
            return
        }

        // An account counts only if it is unexpired and has an ID token; then exchangeToken runs
        // and token is non-null. A missing ID token logs and yields null, which sends the flow to
        // the sign-in page.
        val token = GoogleSignIn.getLastSignedInAccount(activity)?.let { prev ->
            if (!prev.isExpired) {
                prev.idToken?.also {
                    Logger.d("already login")
                    exchangeToken(it)
                } ?: run {
                    Logger.d("got token failed")
                    null
                }
            } else null
        }
        if (token == null) {
            Logger.d("starting google sign in page")
            // The Failure case returned above, so the client here is always a Success.
            val signInIntent = (googleSignInClient as Result.Success<GoogleSignInClient>).data.signInIntent
            val result = activityResultLauncher.launchSafely(signInIntent)
            // Only a launch failure is reported here; after a successful launch, the result
            // arrives later through onActivityResult.
            if (result is Result.Failure) {
                callback?.onResult(result)
            }
        }
    }

    override suspend fun clearThirdPartySession(): Boolean {
        // Follows the same choice as authorize: the web handler clears the session when no native
        // client exists, and otherwise GoogleUnAuthHandler is given the native client.
        return if (googleSignInClient is Result.Failure) {
            webAuthHandler.unAuthorize()
        } else {
            GoogleUnAuthHandler((googleSignInClient as Result.Success<GoogleSignInClient>).data).unAuthorize()
        }
    }

    override suspend fun requestExchangeToken(
        tokenParams: ThirdPartyAuthHandler.StringTokenParams,
        grant: Boolean,
        scenario: LoginScenario
    ): Result<AuthTokenResponse> {
        return GoogleLoginApi.exchangeGoogleToken(tokenParams.token, grant, scenario.value)
    }

    override fun onActivityResult(result: ActivityResult) {
        val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
        try {
            // getResult throws ApiException when sign-in failed, which routes to the catch below.
            // A returned account is then checked for null and expiry before its token is
            // exchanged.
            val account = task.getResult(ApiException::class.java)
            when {
                account == null -> {
                    Logger.d("google account is null")
                    callback?.onResult(Result.Failure(LoginError.INVALID_TOKEN.withCauseMessage("google account is null")))
                }
                !account.isExpired -> {
                    Logger.d("Google login success")
                    exchangeToken(account.idToken)
                }
                else -> {
                    Logger.d("google account is expired")
                    callback?.onResult(Result.Failure(LoginError.ACCESS_TOKEN_EXPIRED.withCauseMessage("google account is expired")))
                }
            }

        } catch (e: ApiException) {
            val code = e.statusCode
            Logger.w("signInResult:failed code=$code")
            // A cancelled sign-in maps to USER_CANCELLED with no message; every other status code
            // becomes LOGIN_FAILED carrying the exception.
            if (code == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                callback?.onResult(Result.Failure(CommonError.USER_CANCELLED.withCauseMessage(null)))
            } else {
                callback?.onResult(Result.Failure(LoginError.LOGIN_FAILED.withCause(e)))
            }
        }
    }
}
