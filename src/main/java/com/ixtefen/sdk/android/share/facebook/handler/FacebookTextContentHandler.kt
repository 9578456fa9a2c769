/*
 * Shares text as a Facebook link post through ShareDialog from onLoginSuccess, the hook declared
 * by the base handler, using the launcher that the base's createShareLauncher provides.
 */
package com.ixtefen.sdk.android.share.facebook.handler

import android.app.Activity
import android.net.Uri
import androidx.activity.result.ActivityResultCaller
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.exts.withUrlScheme
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.share.model.ShareTextContent

class FacebookTextContentHandler(
    activity: Activity,
    activityResultCaller: ActivityResultCaller,
) : FacebookShareContentHandler<ShareTextContent>(activity, activityResultCaller) {

    private val shareLauncher = createShareLauncher()

    override fun onLoginSuccess(content: ShareTextContent) {
        val callback = callback ?: return

        // Only all three being empty is rejected; a post with just a hashtag, or just a link,
        // still proceeds.
        if (content.content.isEmpty() && content.link.isEmpty() && content.hashtags.isEmpty()) {
            callback.onResult(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage(null)))
            return
        }

        // Checked before building content, so an unsupported dialog reports UNSUPPORTED_OPERATION
        // without launching.
        if (!ShareDialog.canShow(ShareLinkContent::class.java)) {
            callback.onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage(null)))
            return
        }

        // The link is normalised by withUrlScheme before parsing, the text becomes the quote, and
        // only the first hashtag is kept, null when the list is empty.
        val shareContent = ShareLinkContent.Builder()
            .setContentUrl(Uri.parse(content.link.withUrlScheme()))
            .setQuote(content.content)
            .setShareHashtag(buildHashtag(content.hashtags.firstOrNull()))
            .build()

        shareLauncher.launch(shareContent)
    }
}
