/*
 * Runs the Facebook login screen and hands its outcome to one callback: the Facebook access token,
 * or USER_CANCELLED, or LOGIN_FAILED with Facebook's error. A still valid current token is handed
 * on without opening the screen.
 */
package com.ixtefen.sdk.android.login.facebook

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCause
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.facebook.model.FacebookPermission
import com.ixtefen.sdk.android.model.CommonError

class FacebookAuthManager(
    activity: Activity,
    activityResultCaller: ActivityResultCaller,
) : FacebookCallback<LoginResult> {

    private val callbackManager = CallbackManager.Factory.create()

    private var callback: Callback<AccessToken>? = null

    /**
     * Registered at construction, as the Activity Result API requires.
     */
    private val launcher = activityResultCaller.registerForActivityResult(
        LoginManager.getInstance().createLogInActivityResultContract(callbackManager, null)
    ) {}

    init {
        LoginManager.getInstance().registerCallback(callbackManager, this)
    }

    fun setCallback(callback: Callback<AccessToken>) {
        this.callback = callback
    }

    fun login(permissions: List<FacebookPermission> = listOf(FacebookPermission.PUBLIC_PROFILE)) {
        val current = AccessToken.getCurrentAccessToken()
        if (current != null && !current.isExpired) {
            callback?.onResult(Result.Success(current))
            return
        }
        launcher.launch(permissions.map { it.value })
    }

    override fun onSuccess(result: LoginResult) {
        callback?.onResult(Result.Success(result.accessToken))
    }

    override fun onCancel() {
        callback?.onResult(Result.Failure(CommonError.USER_CANCELLED withCauseMessage null))
    }

    override fun onError(error: FacebookException) {
        callback?.onResult(Result.Failure(LoginError.LOGIN_FAILED.withCause(error)))
    }
}
