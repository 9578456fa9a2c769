package com.ixtefen.sdk.android.log

import android.util.Log
import com.ixtefen.sdk.android.MSDK

/**
 * The SDK's log. Debug lines are written only while the configs enable debug; a line flagged
 * sensitive is dropped while the configs hide sensitive logs.
 */
object Logger {

    private const val TAG = "MSDK"

    @JvmStatic
    fun isDebugLogEnabled(): Boolean = MSDK.getConfigs().enableDebug

    private fun hidden(sensitive: Boolean): Boolean = sensitive && MSDK.getConfigs().hideSensitiveLog

    @JvmStatic
    @JvmOverloads
    fun d(message: String, sensitive: Boolean = false) {
        if (isDebugLogEnabled() && !hidden(sensitive)) Log.d(TAG, message)
    }

    @JvmStatic
    fun i(message: String) {
        Log.i(TAG, message)
    }

    @JvmStatic
    @JvmOverloads
    fun w(message: String, sensitive: Boolean = false) {
        if (!hidden(sensitive)) Log.w(TAG, message)
    }

    @JvmStatic
    @JvmOverloads
    fun w(throwable: Throwable, sensitive: Boolean = false) {
        if (!hidden(sensitive)) Log.w(TAG, throwable)
    }

    @JvmStatic
    fun e(message: String) {
        Log.e(TAG, message)
    }

    @JvmStatic
    fun e(throwable: Throwable) {
        Log.e(TAG, throwable.message, throwable)
    }
}
