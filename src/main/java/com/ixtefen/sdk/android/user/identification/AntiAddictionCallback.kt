/*
 * Callback for anti-addiction lookups: it extends AntiAddictionTimeLimitCallback and adds
 * onResult, which receives an AntiAddictionInfo result.
 */
package com.ixtefen.sdk.android.user.identification

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.listener.AntiAddictionTimeLimitCallback
import com.ixtefen.sdk.android.user.identification.model.AntiAddictionInfo

abstract class AntiAddictionCallback : AntiAddictionTimeLimitCallback() {
    abstract fun onResult(result: Result<AntiAddictionInfo>)
}
