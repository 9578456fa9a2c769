/*
 * Builds GarenaLoginParams for platform type 1 only, taking the optional pageTitle from the
 * Bundle; any other type yields null.
 */
package com.ixtefen.sdk.android.login.garena.model

import android.os.Bundle

import com.ixtefen.sdk.android.login.model.LoginParamsFactory
import com.ixtefen.sdk.android.model.PlatformParamsBuilder
import com.ixtefen.sdk.android.model.PlatformType

class GarenaLoginParamsBuilder : PlatformParamsBuilder {
    override fun build(platformType: Int, bundle: Bundle): GarenaLoginParams? {
        if (platformType != PlatformType.GARENA) {
            return null
        }
        val pageTitle = bundle.getString(LoginParamsFactory.KEY_PAGE_TITLE)
        return GarenaLoginParams(pageTitle)
    }
}
