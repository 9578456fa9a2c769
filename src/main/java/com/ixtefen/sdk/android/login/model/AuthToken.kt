/*
 * Adds refresh-token data and a last-inspection timestamp to LoginToken; all times are Unix
 * seconds, and zero means unset.
 */
package com.ixtefen.sdk.android.login.model

import com.google.gson.annotations.SerializedName
import java.util.concurrent.TimeUnit

open class AuthToken(
    accessToken: String,
    originalPlatform: Int
) : LoginToken(accessToken, originalPlatform) {

    companion object {
        private const val serialVersionUID = 1L
    }

    /**
     * refresh token, may be null
     */
    @SerializedName("refreshToken")
    var refreshToken: String? = null

    /**
     * second, the expiry time of [refreshToken], refresh token is invalid if expired
     */
    @SerializedName("refresh_expiry_time")
    var refreshExpiryTimeInSeconds: Long = 0

    /**
     * In second
     */
    @SerializedName("lastInspectTime")
    var lastInspectTimeInSeconds: Long = 0

    /**
     * Returning this lets callers chain the reset onto other token calls.
     */
    fun resetLastInspectTime(): AuthToken {
        lastInspectTimeInSeconds = 0
        return this
    }

    /**
     * @return true if [refreshExpiryTimeInSeconds] is set and has passed
     */
    fun isRefreshTokenExpired(): Boolean {
        // Zero or a negative value means no known expiry, so the token counts as not expired; with
        // expiry 1000, now 1001 gives true and now 1000 gives false.
        if (refreshExpiryTimeInSeconds > 0) {
            val currentTimeInSecond =
                TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
            return currentTimeInSecond > refreshExpiryTimeInSeconds
        }
        return false
    }
}
