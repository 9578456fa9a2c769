/*
 * Google login through the OAuth server's web login page, in a dialog, for when the Google
 * Sign-In client cannot be built. Signing out clears the web login's cookies.
 */
package com.ixtefen.sdk.android.login.google

import android.app.Activity
import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.handler.LoginUnAuthHandler
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.web.model.WebAuthConfig
import com.ixtefen.sdk.android.login.web.model.WebAuthConfigProvider
import com.ixtefen.sdk.android.login.web.ui.LoginWebDialog
import com.ixtefen.sdk.android.utils.CookieManagerCompat
import com.ixtefen.sdk.android.utils.LocaleUtils
import com.ixtefen.sdk.android.utils.MetaDataProvider

/**
 * Shows the OAuth server's web login in a LoginWebDialog and passes the dialog's result to the
 * handler's callback. createWebAuthConfig supplies the dialog with its URLs and query values.
 * Signing out only touches the local cookies.
 */
internal class GoogleWebAuthHandler(
    private val activity: Activity,
) : LoginAuthHandler(activity), LoginUnAuthHandler, WebAuthConfigProvider {

    override fun authorize(loginParams: LoginParams) {
        // Each call opens a new dialog. Its result, success or failure, is forwarded unchanged.
        LoginWebDialog(activity, loginParams, createWebAuthConfig(loginParams)) {
            callback?.onResult(it)
        }.show()
    }

    override fun createWebAuthConfig(loginParams: LoginParams): WebAuthConfig {
        // The config uses the shared web-auth and redirect URLs. It adds the app id as client_id,
        // the current locale as a string, and the platform type as decimal text; for example,
        // Google's type becomes "2" if that is its id.
        return WebAuthConfig(
            LoginConstants.WEB_AUTH_URL,
            LoginConstants.REDIRECT_URL,
            mutableMapOf(
                "client_id" to MetaDataProvider.getAppId(),
                "locale" to LocaleUtils.convertToString(LocaleUtils.getLocale()),
                "platform" to loginParams.platformType.toString(),
            )
        )
    }

    override suspend fun unAuthorize(): Boolean {
        // No server call is made, and clearing cookies reports no failure, so this always returns
        // true.
        CookieManagerCompat.removeAllCookies()
        return true
    }
}
