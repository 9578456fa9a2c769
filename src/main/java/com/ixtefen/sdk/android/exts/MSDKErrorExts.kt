package com.ixtefen.sdk.android.exts

import com.ixtefen.sdk.android.model.MSDKError

/**
 * A copy of this error whose cause carries [cause] as its message.
 */
infix fun MSDKError.withCauseMessage(cause: String?): MSDKError = MSDKError(code, message, Throwable(cause))

/**
 * A copy of this error with [cause] as its cause.
 */
fun MSDKError.withCause(cause: Throwable?): MSDKError = MSDKError(code, message, cause)
