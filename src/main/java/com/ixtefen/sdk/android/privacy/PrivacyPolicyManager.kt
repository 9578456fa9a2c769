/*
 * Stores one integer privacy-policy status under "status" in the private "privacy_policy"
 * SharedPreferences of MSDK.application and reads it back; isAgreed counts status 1 or a missing
 * value as agreement.
 */
package com.ixtefen.sdk.android.privacy

import android.content.Context
import android.content.SharedPreferences
import com.ixtefen.sdk.android.MSDK

object PrivacyPolicyManager {

    private const val STATUS_UNKNOWN = 0

    private const val KEY_STATUS = "status"

    private fun getSharedPreference(): SharedPreferences {
        return MSDK.application
            .getSharedPreferences("privacy_policy", Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun setStatus(status: Int) {
        val preferences = getSharedPreference()
        val editor = preferences.edit()
        editor.putInt(KEY_STATUS, status)
        // apply writes to disk in the background, but getStatus sees the new value right away.
        editor.apply()
    }

    @JvmStatic
    fun getStatus(): Int {
        return getSharedPreference().getInt(KEY_STATUS, STATUS_UNKNOWN)
    }

    @JvmStatic
    fun isAgreed(): Boolean {
        val status = getStatus()
        // A status that was never set counts as agreed
        return status == 1 || status == STATUS_UNKNOWN
    }
}
