/*
 * Combines account deletion with the real-name and player-info operations; unlike
 * ChannelComplianceHandler, none of these has a default body, so every implementer must supply all
 * four.
 */
package com.ixtefen.sdk.android.login

import android.app.Activity

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.login.listener.VerifyRealNameCallback
import com.ixtefen.sdk.android.login.model.PlayerInfo
import com.ixtefen.sdk.android.login.model.RealNameInfo

interface IChannelAccountManager : ChannelAccountHandler {

    fun verifyRealName(activity: Activity, callback: VerifyRealNameCallback)
    fun getRealNameInfo(activity: Activity, callback: Callback<RealNameInfo>)
    fun reportPlayerInfo(activity: Activity, playerInfo: PlayerInfo, callback: Callback<String>)
}
