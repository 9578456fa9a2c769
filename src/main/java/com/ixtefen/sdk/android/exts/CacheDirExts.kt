package com.ixtefen.sdk.android.exts

import android.content.Context
import java.io.File

/**
 * The SDK's cache directory, as [getMSDKCacheDir] picks it.
 */
val Context.MSDKCacheDir: File
    @JvmName("msdkCacheDir") get() = getMSDKCacheDir()
