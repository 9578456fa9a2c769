/*
 * Defines the contract for turning share content into a Uri another app can open, written as a
 * named output file if needed.
 */
package com.ixtefen.sdk.android.share.utils

import android.net.Uri
import com.ixtefen.sdk.android.share.model.ShareContent

internal interface ShareMediaPreparer<T : ShareContent> {
    suspend fun prepare(
        content: T,
        outputFileName: String
    ): Uri?
}
