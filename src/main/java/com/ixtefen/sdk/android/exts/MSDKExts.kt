package com.ixtefen.sdk.android.exts

import com.ixtefen.sdk.android.MSDK

/**
 * The prefix of the SDK's storage names: the configured one, or [default] when none is set.
 */
fun MSDK.getStorageNamePrefix(default: String = application.packageName): String =
    getConfigs().customStorageNamePrefix.ifEmpty { default }
