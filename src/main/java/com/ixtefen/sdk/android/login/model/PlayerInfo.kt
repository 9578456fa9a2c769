/*
 * Describes a player's role and the server it belongs to.
 */
package com.ixtefen.sdk.android.login.model

open class PlayerInfo(
    val roleId: String,
    val roleName: String,
    val roleLevel: Int = 0,
    val serverId: String,
    val serverName: String
) {
    /**
     * Gives Java callers, who can't use the roleLevel default, a form without it; the level is set
     * to 0.
     */
    constructor(
        roleId: String,
        roleName: String,
        serverId: String,
        serverName: String
    ) : this(
        roleId = roleId,
        roleName = roleName,
        roleLevel = 0,
        serverId = serverId,
        serverName = serverName
    )
}
