/*
 * Builds EmailLoginParams from a Bundle for platform type 13 only, reading webTitle, pageTitle and
 * region.
 */
package com.ixtefen.sdk.android.login.garena.model

import android.os.Bundle

import com.ixtefen.sdk.android.login.model.LoginParamsFactory
import com.ixtefen.sdk.android.model.PlatformParamsBuilder
import com.ixtefen.sdk.android.model.PlatformType

class EmailLoginParamsBuilder : PlatformParamsBuilder {
    override fun build(platformType: Int, bundle: Bundle): EmailLoginParams? {
        if (platformType != PlatformType.EMAIL) {
            return null
        }
        val webTitle = bundle.getString(LoginParamsFactory.KEY_WEB_TITLE)
        val pageTitle = bundle.getString(LoginParamsFactory.KEY_PAGE_TITLE)
        // A missing region becomes empty, which EmailLoginParams.region later replaces with the
        // locale's country.
        val region = bundle.getString(LoginParamsFactory.KEY_REGION) ?: ""
        return EmailLoginParams(webTitle, pageTitle, region)
    }
}
