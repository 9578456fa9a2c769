/*
 * Creates a PlayerInfo for a platform. The role fields are first written into the caller's Bundle,
 * then each PlatformParamsBuilder component is offered that Bundle, and the first PlayerInfo it
 * returns wins. If none does, a base PlayerInfo is built from the same arguments. The Bundle is
 * changed in place, so earlier values under these keys are overwritten.
 */
package com.ixtefen.sdk.android.login.model

import android.os.Bundle
import com.ixtefen.sdk.android.component.ComponentLoader
import com.ixtefen.sdk.android.model.PlatformParamsBuilder

object PlayerInfoFactory {
    const val KEY_ROLE_ID = "KEY_ROLE_ID"
    const val KEY_ROLE_NAME = "KEY_ROLE_NAME"
    const val KEY_ROLE_LEVEL = "KEY_ROLE_LEVEL"
    const val KEY_SERVER_ID = "KEY_SERVER_ID"
    const val KEY_SERVER_NAME = "KEY_SERVER_NAME"
    /**
     * create never fills KEY_TYPE, KEY_CHAPTER or KEY_EXTRA; a builder that needs them must find
     * them already in the Bundle.
     */
    const val KEY_TYPE = "KEY_TYPE"
    const val KEY_CHAPTER = "KEY_CHAPTER"
    const val KEY_EXTRA = "KEY_EXTRA"

    @JvmStatic
    fun create(
        @LoginPlatform platformType: Int,
        roleId: String,
        roleName: String,
        roleLevel: Int = 0,
        serverId: String,
        serverName: String,
        bundle: Bundle
    ): PlayerInfo {
        // Runs before the builders so they read the role fields from the Bundle.
        bundle.apply {
            putString(KEY_ROLE_ID, roleId)
            putString(KEY_ROLE_NAME, roleName)
            putInt(KEY_ROLE_LEVEL, roleLevel)
            putString(KEY_SERVER_ID, serverId)
            putString(KEY_SERVER_NAME, serverName)
        }
        // Asks every registered platform builder and takes the first PlayerInfo produced
        return ComponentLoader.getComponents(PlatformParamsBuilder::class)
            .mapNotNull { it.build(platformType, bundle) }
            .filterIsInstance<PlayerInfo>().firstOrNull()
            ?: PlayerInfo(
                roleId = roleId,
                roleName = roleName,
                roleLevel = roleLevel,
                serverId = serverId,
                serverName = serverName
            )
    }

    /**
     * Java doesn't see Kotlin default arguments here, so this overload omits roleLevel and passes
     * 0.
     */
    @JvmStatic
    fun create(
        @LoginPlatform platformType: Int,
        roleId: String,
        roleName: String,
        serverId: String,
        serverName: String,
        bundle: Bundle
    ): PlayerInfo {
        return create(
            platformType = platformType,
            roleId = roleId,
            roleName = roleName,
            roleLevel = 0,
            serverId = serverId,
            serverName = serverName,
            bundle = bundle
        )
    }
}
