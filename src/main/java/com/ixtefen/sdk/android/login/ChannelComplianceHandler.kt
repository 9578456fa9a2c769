/*
 * Compliance contract for a channel, matched by platform. Real-name verification must be
 * implemented, while real-name lookup and player-info reporting default to an immediate
 * UNSUPPORTED_OPERATION failure, so a channel overrides only what it supports.
 */
package com.ixtefen.sdk.android.login

import android.app.Activity

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.PlatformMatcher
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.listener.VerifyRealNameCallback
import com.ixtefen.sdk.android.login.model.PlayerInfo
import com.ixtefen.sdk.android.login.model.RealNameInfo
import com.ixtefen.sdk.android.model.CommonError

interface ChannelComplianceHandler : PlatformMatcher {
    fun verifyRealName(activity: Activity, callback: VerifyRealNameCallback)

    /**
     * Fails synchronously on the caller's thread without using the activity, and the failure
     * carries a null cause message.
     */
    fun getRealNameInfo(activity: Activity, callback: Callback<RealNameInfo>) {
        callback.onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage(null)))
    }

    fun reportPlayerInfo(activity: Activity, playerInfo: PlayerInfo, callback: Callback<String>) {
        callback.onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage(null)))
    }
}
