/*
 * Routes a share request to one of three paths based on the platform type and the content kind,
 * and always reports the outcome through the given callback. Platform type 15 is served by a
 * content handler from ShareHandlersFactory. Friend-targeted content goes to a friends handler.
 * Everything else is handed to ShareProxyFragment. When no handler exists, the callback receives
 * an UNSUPPORTED_OPERATION failure instead of an exception.
 */
package com.ixtefen.sdk.android.share

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.activity.UnSupportedActivityResultCaller
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.share.handler.ShareHandlersFactory
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.model.ShareToFriendsContent
import com.ixtefen.sdk.android.share.ui.ShareProxyFragment

class ShareManager(
    private val activity: Activity
) {
    /**
     * The checks run in a fixed order, so platform type 15 wins even for ShareToFriendsContent;
     * each early return ensures that exactly one path drives the callback.
     */
    fun share(
        platformType: Int,
        content: ShareContent,
        callback: Callback<String>
    ) {
        if (platformType == PlatformType.TIKTOK) {
            shareToTiktok(content, callback)
            return
        }
        if (content is ShareToFriendsContent) {
            shareToFriends(platformType, content, callback)
            return
        }
        ShareProxyFragment.share(activity, platformType, content, callback)
    }

    private fun shareToTiktok(content: ShareContent, callback: Callback<String>) {
        val shareHandler = ShareHandlersFactory.getShareContentHandler(
            hostActivity = activity,
            hostActivityResultCaller = UnSupportedActivityResultCaller(),
            platformType = PlatformType.TIKTOK,
            content = content
        )
        // A missing handler is reported as a failure result rather than thrown, so callers only
        // need to watch the callback.
        if (shareHandler == null) {
            val error = CommonError.UNSUPPORTED_OPERATION.withCauseMessage("Share Handler not found")
            callback.onResult(Result.Failure(error))
            return
        }
        // The callback is attached before share() so the handler has somewhere to deliver its
        // result.
        shareHandler.callback = callback
        shareHandler.share(content)
    }

    private fun shareToFriends(
        platformType: Int, shareToFriendsContent: ShareToFriendsContent,
        callback: Callback<String>
    ) {
        val shareHandler = ShareHandlersFactory.getShareToFriendsHandler(activity, platformType)
        if (shareHandler != null) {
            shareHandler.shareToFriends(shareToFriendsContent, callback)
        } else {
            // Unlike the platform-15 path, this failure carries a null cause message.
            val error = CommonError.UNSUPPORTED_OPERATION.withCauseMessage(null)
            callback.onResult(Result.Failure(error))
        }
    }
}
