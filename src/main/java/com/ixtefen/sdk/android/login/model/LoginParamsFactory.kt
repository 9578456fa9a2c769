/*
 * Builds LoginParams for a platform by handing a Bundle to every PlatformParamsBuilder component
 * and keeping the first result that is a LoginParams. Builders that return null or another type
 * are skipped. If none matches, a bare LoginParams with only the platform type is returned, so
 * create never yields null. The key constants name entries in that Bundle.
 */
package com.ixtefen.sdk.android.login.model

import android.os.Bundle
import com.ixtefen.sdk.android.component.ComponentLoader
import com.ixtefen.sdk.android.model.PlatformParamsBuilder

object LoginParamsFactory {
    const val TAPTAP_SCOPE_BASIC_INFO = 0
    const val TAPTAP_SCOPE_PUBLIC_PROFILE = 1
    const val TAPTAP_SCOPE_USER_FRIENDS = 2
    const val TAPTAP_SCOPE_EMAIL = 3

    internal const val KEY_PERMISSIONS = "permissions"
    internal const val KEY_LOGIN_PARAMS = "loginParams"
    internal const val KEY_IS_ONE_CLICK = "isOneClick"
    internal const val KEY_SCOPES = "scopes"
    internal const val KEY_REGION = "region"
    internal const val KEY_PAGE_TITLE = "pageTitle"
    internal const val KEY_WEB_TITLE = "webTitle"

    // Asks every registered platform builder and takes the first LoginParams produced
    @JvmStatic
    fun create(@LoginPlatform platformType: Int, bundle: Bundle): LoginParams =
        ComponentLoader.getComponents(PlatformParamsBuilder::class)
            .mapNotNull { it.build(platformType, bundle) }
            .filterIsInstance<LoginParams>().firstOrNull() ?: LoginParams(platformType)
}
