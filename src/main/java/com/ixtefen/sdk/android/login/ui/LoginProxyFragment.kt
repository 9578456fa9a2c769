/*
 * Runs login inside a fragment hosted by ProxyActivity and hands the outcome back to a Callback.
 * login bundles the LoginParams, starts the proxy and decodes the ActivityResult it receives. The
 * fragment reads those params in onCreate and drives LoginAuthManager. In onResult it packs the
 * token or error into an Intent before finishing. Both sides use the same extra keys, so any
 * change to a key must be made in both places.
 */
package com.ixtefen.sdk.android.login.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.activity.ProxyActivity
import com.ixtefen.sdk.android.activity.ProxyFragment
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.LoginAuthManager
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.utils.CookieManagerCompat

/**
 * Proxy fragment that runs the login authorization and returns the resulting token or error.
 */
internal class LoginProxyFragment : ProxyFragment(), LoginAuthHandler.LoginAuthOwner {
    private lateinit var authManager: LoginAuthManager

    /**
     * Android 13 and above use the typed getParcelable overload. Older versions read a plain
     * Parcelable and cast it, which gives null when the stored value is not LoginParams.
     */
    override val loginParams: LoginParams?
        @Suppress("DEPRECATION")
        get() {
            val arguments = arguments ?: return null
            if (BuildEnv.Version.isAndroid13orAbove()) {
                return arguments.getParcelable(
                    "EXTRA_LOGIN_PARAMS_KEY",
                    LoginParams::class.java
                )
            }
            return arguments.getParcelable<Parcelable>("EXTRA_LOGIN_PARAMS_KEY") as? LoginParams
        }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(CookieManagerCompat.LifecycleObserver())
        // The manager is created before the params check because onResult, which is reached when
        // params are missing, calls authManager, and the lateinit field would otherwise still be
        // unset.
        authManager = LoginAuthManager(requireActivity() as AppCompatActivity, this)

        val loginParams = loginParams ?: return onResult(Result.Failure(CommonError.INVALID_PARAMETERS))
        // On recreation the manager restores its in-flight state instead of starting a second
        // authorization.
        if (savedInstanceState != null) {
            return authManager.onRestoreSavedInstanceState(loginParams)
        }
        authManager.authorize(loginParams)
    }

    override fun onResult(result: Result<AuthToken>) {
        val intent = Intent()
        Logger.d("Auth complete")
        authManager.onAuthorizationCompleted()
        // Success returns RESULT_OK with the token, and failure returns RESULT_CANCELED with the
        // error. The callback in login relies on this result code to choose which extra to read.
        when (result) {
            is Result.Success -> intent.putExtra("RESULT_TOKEN_KEY", result.data)
            is Result.Failure -> intent.putExtra("RESULT_ERROR", result.error)
        }
        finish(
            ActivityResult(
                when (result) {
                    is Result.Success -> Activity.RESULT_OK
                    is Result.Failure -> Activity.RESULT_CANCELED
                }, intent
            )
        )
    }

    companion object {
       fun login(
            activity: Activity,
            loginParams: LoginParams,
            callback: Callback<AuthToken>,
        ) {
            val bundle = Bundle()
            bundle.putParcelable("EXTRA_LOGIN_PARAMS_KEY", loginParams)
            // The lambda receives the proxy's ActivityResult and turns it into exactly one Result
            // for the callback.
            val result =
                ProxyActivity.start(
                    activity,
                    LoginProxyFragment::class.java,
                    bundle
                ) { activityResult: ActivityResult ->
                    val resultCode = activityResult.resultCode
                    val data = activityResult.data
                    val finalResult =
                        if (resultCode == Activity.RESULT_OK) {
                            val token = data?.let { intent ->
                                return@let if (BuildEnv.Version.isAndroid13orAbove()) {
                                    intent.getSerializableExtra(
                                        "RESULT_TOKEN_KEY",
                                        AuthToken::class.java
                                    )
                                } else {
                                    data.getSerializableExtra("RESULT_TOKEN_KEY") as? AuthToken
                                }
                            }
                            // An OK result without a readable token is reported as INVALID_TOKEN
                            // rather than as a success.
                            if (token != null) {
                                Result.Success(token)
                            } else {
                                Result.Failure(LoginError.INVALID_TOKEN)
                            }
                        } else {
                            val error = data?.let { intent ->
                                return@let if (BuildEnv.Version.isAndroid13orAbove()) {
                                    intent.getSerializableExtra(
                                        "RESULT_ERROR",
                                        MSDKError::class.java
                                    )
                                } else {
                                    data.getSerializableExtra("RESULT_ERROR") as? MSDKError
                                }
                            }
                            // A cancelled result with no error extra, or with no Intent at all, is
                            // treated as the user cancelling.
                            Result.Failure(error ?: CommonError.USER_CANCELLED)
                        }
                    callback.onResult(finalResult)
                }
            // When ProxyActivity.start itself returns a failure, that failure is passed to the
            // same callback.
            if (result is Result.Failure) callback.onResult(result)

        }
    }
}
