/*
 * Holds a login session token, mapped by Gson to the wire names in @SerializedName and also
 * Java-Serializable. Validity is worked out on each read against the wall clock.
 */
package com.ixtefen.sdk.android.login.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.concurrent.TimeUnit

open class LoginToken(
    @SerializedName(value = "authToken") val accessToken: String,
    @SerializedName(value = "mainPlatform") val originalPlatform: Int
    ) : Serializable {
    /**
     * Absolute expiry in epoch seconds; the default 0 makes isValid false.
     */
    @SerializedName(value = "expiryTimestamp")
    var expiryTimeInSeconds: Long = 0L
    @SerializedName(value = "openId")
    var openId: String? = null
    /**
     * The alternate name lets snake_case payloads fill this field too.
     */
    @SerializedName(value = "mainActivePlatform", alternate = ["main_active_platform"])
    var primaryPlatform: Int = 0
    // Falls back to the original platform when no login platform was set
    @SerializedName(value = "loginPlatform", alternate = ["login_platform"])
    var loginPlatform: Int = 0
        get() = if (field == 0) originalPlatform else field

    /**
     * True only if the token and openId are non-empty and the expiry is positive and still ahead;
     * with expiry 1000 and now 1000 it is false because the check uses >=.
     */
    val isValid: Boolean
        get() {
            if(accessToken.isEmpty() || openId.isNullOrEmpty() || expiryTimeInSeconds <= 0)
                return false

            val nowInSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
            if (nowInSeconds >= expiryTimeInSeconds) {
                return false
            }

            return true
        }

    companion object {
        private const val serialVersionUID: Long = 1L
    }
}
