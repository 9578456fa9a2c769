/*
 * Base for login handlers that exchange a third-party token for an SDK auth token. exchangeToken
 * checks the params and runs on the activity's lifecycle scope. It shows a loading dialog and
 * calls the subclass's requestExchangeToken on the IO dispatcher. It then converts the response
 * with buildToken, clears the third-party session for a few token errors, and finally reports to
 * the callback. Subclasses supply platformType, the exchange request and the session clearing,
 * while callback and loginParams come from LoginAuthHandler.
 */
package com.ixtefen.sdk.android.login.handler

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.toAuthToken
import com.ixtefen.sdk.android.widget.LoadingDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal abstract class BaseThirdPartyAuthHandler<T : BaseThirdPartyAuthHandler.TokenParams>(
    activity: Activity,
) : LoginAuthHandler(activity), CoroutineScope by activity.getLifecycleScope() {

    interface TokenParams {
        fun isValid(): Boolean
    }

    /**
     * Lazy, so the dialog is only built when an exchange first runs; open so subclasses can supply
     * their own.
     */
    protected open val loadingDialog by lazy { LoadingDialog(activity) }

    abstract val platformType: Int
    abstract suspend fun requestExchangeToken(
        tokenParams: T,
        grant: Boolean,
        scenario: LoginScenario
    ): Result<AuthTokenResponse>

    abstract suspend fun clearThirdPartySession(): Boolean

    fun exchangeToken(tokenParams: T) {
        Logger.d("Starting Token Exchange for type $platformType")
        // Invalid params fail at once with INVALID_TOKEN, before any dialog or network call.
        if (!tokenParams.isValid()) {
            callback?.onResult(
                Result.Failure(
                    LoginError.INVALID_TOKEN withCauseMessage null
                )
            )
            return
        }

        // With no loginParams the method returns without calling the callback at all.
        val loginParams = loginParams ?: return
        // Main.immediate runs the block at once when already on the main thread, so the dialog
        // shows without a dispatch delay.
        launch(Dispatchers.Main.immediate) {
            val scenario = LoginScenario.from(loginParams)
            // Only the NORMAL scenario requests with grant set to true.
            val grant = scenario == LoginScenario.NORMAL
            loadingDialog.showSafely(cancelable = true)
            val result = withContext(MSDKDispatchers.IO) {
                requestExchangeToken(tokenParams, grant, scenario)
            }
            // The dialog is dismissed before either the failure or the success path reports.
            loadingDialog.dismiss()
            if (result is Result.Failure) {
                callback?.onResult(Result.Failure(result.error withCauseMessage null))
                return@launch
            }

            val loginResult = buildToken((result as Result.Success).data)
            if (loginResult is Result.Failure) {
                val error = loginResult.error
                // For these three errors the third-party session is cleared before the callback
                // fires, and the Boolean returned by clearThirdPartySession is ignored.
                if (
                    error == LoginError.ACCESS_TOKEN_INVALID_GRANT ||
                    error == LoginError.INVALID_LOGIN_STATUS ||
                    error == LoginError.INVALID_TOKEN
                ) {
                    withContext(MSDKDispatchers.IO) {
                        clearThirdPartySession()
                    }
                }
            }
            callback?.onResult(loginResult)
        }
    }

    /**
     * The default conversion tags the token with platformType and uses
     * ACCESS_TOKEN_EXCHANGE_FAILED as its failure error.
     */
    protected open suspend fun buildToken(
        response: AuthTokenResponse,
    ): Result<AuthToken> {
        return response.toAuthToken(platformType, LoginError.ACCESS_TOKEN_EXCHANGE_FAILED)
    }
}
