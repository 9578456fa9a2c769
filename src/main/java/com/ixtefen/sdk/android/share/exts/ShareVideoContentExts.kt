/*
 * Prepares video content through a new ShareVideoPreparer and returns the resulting Uri.
 */
package com.ixtefen.sdk.android.share.exts

import android.net.Uri

import com.ixtefen.sdk.android.share.model.ShareVideoContent
import com.ixtefen.sdk.android.share.utils.ShareVideoPreparer

suspend fun ShareVideoContent.getVideoUri(
    outputFileName: String
): Uri? = ShareVideoPreparer().prepare(this, outputFileName)
