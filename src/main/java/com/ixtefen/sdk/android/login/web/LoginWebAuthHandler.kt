/*
 * Starts a web login by putting the login params, a web auth config built by the subclass, and the
 * back and close button flags into an intent for LoginWebAuthActivity. It then launches that
 * intent through an activity-result launcher. When the activity finishes, its result is converted
 * by LoginWebAuthActivity.handleActivityResult and passed to the inherited callback, but only if a
 * callback is set.
 */
package com.ixtefen.sdk.android.login.web

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.web.model.WebAuthConfigProvider
import com.ixtefen.sdk.android.login.web.ui.LoginWebAuthActivity
import com.ixtefen.sdk.android.model.PlatformType

/**
 * LoginAuthHandler for web auth
 */
abstract class LoginWebAuthHandler(
    private val activity: Activity,
    activityResultCaller: ActivityResultCaller,
) : LoginAuthHandler(activity), WebAuthConfigProvider {

    /**
     * The launcher is registered during construction because AndroidX allows
     * registerForActivityResult only before the caller reaches STARTED, so this handler must be
     * created early in the host's lifecycle.
     */
    private val webActivityResultLauncher: ActivityResultLauncher<Intent> =
        activityResultCaller.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        callback?.onResult(LoginWebAuthActivity.handleActivityResult(result))
    }

    override fun authorize(loginParams: LoginParams) {
        val platformType = loginParams.platformType
        Logger.d("Start ${PlatformType.getName(platformType)} login")
        val intent = Intent(activity, LoginWebAuthActivity::class.java)
            .apply {
                putExtra("EXTRA_LOGIN_PARAMS_KEY", loginParams)
                putExtra(LoginWebAuthActivity.EXTRA_AUTH_CONFIG_KEY, createWebAuthConfig(loginParams))
                putExtra(LoginWebAuthActivity.EXTRA_ENABLE_BACK_BUTTON, enableBackButton(platformType))
                putExtra(LoginWebAuthActivity.EXTRA_ENABLE_CLOSE_BUTTON, enableCloseButton(platformType))
            }
        webActivityResultLauncher.launch(intent)
    }

    /**
     * Subclasses override these per platform to hide a button in the web screen; both default to
     * showing it.
     */
    open fun enableBackButton(platformType: Int): Boolean {
        return true
    }

    open fun enableCloseButton(platformType: Int): Boolean {
        return true
    }
}
