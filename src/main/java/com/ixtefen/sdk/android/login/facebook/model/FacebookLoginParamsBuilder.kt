/*
 * Builds Facebook login parameters from a Bundle, only for platform type 3; any other type, or a
 * missing "permissions" array, gives null.
 */
package com.ixtefen.sdk.android.login.facebook.model

import android.os.Bundle

import com.ixtefen.sdk.android.login.model.LoginParamsFactory
import com.ixtefen.sdk.android.model.PlatformParamsBuilder
import com.ixtefen.sdk.android.model.PlatformType

class FacebookLoginParamsBuilder : PlatformParamsBuilder {
    override fun build(platformType: Int, bundle: Bundle): FacebookLoginParams? {
        if (platformType != PlatformType.FACEBOOK) {
            return null
        }
        val permissions = bundle.getStringArray(LoginParamsFactory.KEY_PERMISSIONS) ?: return null
        // A name that matches no FacebookPermission constant makes enumValueOf throw; runCatching
        // turns that into null and mapNotNull drops it, so unmatched entries vanish instead of
        // failing the build.
        val parsedPermissions = permissions.mapNotNull { permission ->
            runCatching {
                enumValueOf<FacebookPermission>(permission)
            }.getOrNull()
        }
        return FacebookLoginParams(parsedPermissions)
    }
}
