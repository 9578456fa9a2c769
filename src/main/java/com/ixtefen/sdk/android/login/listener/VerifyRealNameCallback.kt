package com.ixtefen.sdk.android.login.listener

import com.ixtefen.sdk.android.Result

/**
 * Provides the result of real-name verification calls.
 */
abstract class VerifyRealNameCallback : AntiAddictionTimeLimitCallback() {
    /**
     * The callback that provides the [Result] of a real-name verification call.
     */
    abstract fun onResult(result: Result<String>)
}
