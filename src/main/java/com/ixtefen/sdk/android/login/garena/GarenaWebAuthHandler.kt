/*
 * Drives web login and picks one of two WebAuthConfig shapes by platform type. For type 13,
 * authorize first checks that the params unwrap to EmailLoginParams with a non-blank region. If
 * either check fails, it reports INVALID_PARAMETERS through the callback and stops before the
 * inherited flow runs. Other types pass straight through to the inherited flow. Type 13 also turns
 * off both the back and the close button.
 */
package com.ixtefen.sdk.android.login.garena

import android.app.Activity

import androidx.activity.result.ActivityResultCaller

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.http.ApiHostManager
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.login.garena.model.EmailLoginParams
import com.ixtefen.sdk.android.login.garena.model.EmailLoginWebTitle
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.unwrap
import com.ixtefen.sdk.android.login.web.LoginWebAuthHandler
import com.ixtefen.sdk.android.login.web.model.WebAuthConfig
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.utils.LocaleUtils
import com.ixtefen.sdk.android.utils.MetaDataProvider

class GarenaWebAuthHandler(
    activity: Activity,
    activityResultCaller: ActivityResultCaller
) : LoginWebAuthHandler(activity, activityResultCaller) {

    override fun createWebAuthConfig(loginParams: LoginParams): WebAuthConfig {
        // Only EMAIL gets the email endpoint; every other type, including GARENA, gets the fixed
        // WEB_AUTH_URL config.
        return if (loginParams.platformType == PlatformType.EMAIL) {
            createEmailWebAuthConfig(loginParams)
        } else {
            createGarenaWebAuthConfig()
        }
    }

    override fun authorize(loginParams: LoginParams) {
        if (loginParams.platformType == PlatformType.EMAIL) {
            val emailParams = loginParams.unwrap() as? EmailLoginParams ?: run {
                callback?.onResult(
                    Result.Failure(
                        CommonError.INVALID_PARAMETERS.withCauseMessage(
                            "loginParams must be EmailLoginParams"
                        )
                    )
                )
                return
            }
            // region already falls back to the locale's country, so this fails only when the given
            // region and that country are both blank.
            if (emailParams.region.isBlank()) {
                callback?.onResult(
                    Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage("region cannot be empty"))
                )
                return
            }
        }
        super.authorize(loginParams)
    }

    private fun createEmailWebAuthConfig(loginParams: LoginParams): WebAuthConfig {
        // authorize rejects params that are not EmailLoginParams for EMAIL, but this still
        // handles null: content then defaults to EmailLoginWebTitle.LOGIN.value and region to an
        // empty string.
        val emailParams = loginParams.unwrap() as? EmailLoginParams
        val content = emailParams?.webTitle
        val regionParam = emailParams?.region ?: ""
        return WebAuthConfig(
            "${ApiHostManager.getHost(ApiHostType.OAUTH).baseUrl()}/universal/email/login?",
            LoginConstants.REDIRECT_URL,
            mutableMapOf(
                "app_id" to MetaDataProvider.appId,
                "locale" to LocaleUtils.convertToString(LocaleUtils.locale),
                "source" to MetaDataProvider.channelSource.toString(),
                "content" to (content ?: EmailLoginWebTitle.LOGIN.value),
                "region" to regionParam,
            )
        )
    }

    private fun createGarenaWebAuthConfig(): WebAuthConfig {
        // Unlike the email config, the app id goes under the key client_id, and only the locale is
        // added next to it.
        return WebAuthConfig(
            LoginConstants.WEB_AUTH_URL,
            LoginConstants.REDIRECT_URL,
            mutableMapOf(
                "client_id" to MetaDataProvider.appId,
                "locale" to LocaleUtils.convertToString(LocaleUtils.locale),
            )
        )
    }

    /**
     * Both button checks return false only for EMAIL and true for every other type.
     */
    override fun enableBackButton(platformType: Int): Boolean = platformType != PlatformType.EMAIL

    override fun enableCloseButton(platformType: Int): Boolean = platformType != PlatformType.EMAIL
}
