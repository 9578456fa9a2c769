/*
 * Builds text content for the system share path. It fills a SystemShareTextContent from the
 * Bundle's title and content keys, using an empty string for each missing key. The preview image
 * comes from the thumbnail keys, through the same single-image helper that the image fallback
 * uses.
 */
package com.ixtefen.sdk.android.share.model

import android.os.Bundle

import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.share.model.ShareContentFactory.KEY_CONTENT
import com.ixtefen.sdk.android.share.model.ShareContentFactory.KEY_THUMB_DATA
import com.ixtefen.sdk.android.share.model.ShareContentFactory.KEY_THUMB_FILE_PATH
import com.ixtefen.sdk.android.share.model.ShareContentFactory.KEY_THUMB_FILE_URI
import com.ixtefen.sdk.android.share.model.ShareContentFactory.KEY_THUMB_RES
import com.ixtefen.sdk.android.share.model.ShareContentFactory.KEY_TITLE

internal class SystemShareContentBuilder : ShareContentBuilder() {
    override val platformType: Int = PlatformType.SYSTEM

    override fun buildTextContent(bundle: Bundle): ShareContent {
        return SystemShareTextContent.Builder()
            .previewTitle(bundle.getString(KEY_TITLE) ?: "")
            .setContent(bundle.getString(KEY_CONTENT) ?: "")
            .previewImage(buildSingleImageContent(bundle, KEY_THUMB_FILE_PATH, KEY_THUMB_FILE_URI, KEY_THUMB_DATA, KEY_THUMB_RES))
            .build()
    }
}
