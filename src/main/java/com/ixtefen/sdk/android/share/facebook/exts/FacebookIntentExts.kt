/*
 * Intent extensions for share intents: one adds the Facebook app ID from meta-data, the other
 * attaches a sticker Uri only when one is given.
 */
package com.ixtefen.sdk.android.share.facebook.exts

import android.content.Intent
import android.net.Uri
import com.ixtefen.sdk.android.exts.putExtraUri
import com.ixtefen.sdk.android.utils.MetaDataProvider

/**
 * Set the Facebook App ID from meta-data.
 */
internal fun Intent.setFacebookAppId(): Intent {
    return putExtra(
        "com.facebook.platform.extra.APPLICATION_ID",
        MetaDataProvider.getFacebookAppId()
    )
}

/**
 * Set the "interactive_asset_uri" key (with Uri permissions) if the given Uri is not null
 */
internal fun Intent.setStickerUri(stickerUri: Uri?): Intent {
    // A null sticker returns the same intent unchanged, so the call can stay inside a builder
    // chain.
    return stickerUri?.let { putExtraUri("interactive_asset_uri", it, 3) } ?: this
}
