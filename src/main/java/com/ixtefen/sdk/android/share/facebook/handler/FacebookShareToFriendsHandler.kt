/*
 * Sends Facebook game requests for share-to-friends content through FacebookFriendsProxyFragment,
 * which reports a String result to the caller's callback. Content of any other class fails with
 * UNSUPPORTED_OPERATION. Type 1 builds an untargeted invite with only a title and message. Any
 * other type builds a request with title, message, metadata and the chosen friend IDs, and fails
 * with INVALID_PARAMETERS when no friends are given.
 */
package com.ixtefen.sdk.android.share.facebook.handler

import android.app.Activity
import com.facebook.share.model.GameRequestContent
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.share.facebook.model.FacebookGameRequest
import com.ixtefen.sdk.android.share.facebook.model.FacebookShareToFriendsContent
import com.ixtefen.sdk.android.share.facebook.model.ShareToFriendsType
import com.ixtefen.sdk.android.share.facebook.ui.FacebookFriendsProxyFragment
import com.ixtefen.sdk.android.share.handler.ShareToFriendsHandler
import com.ixtefen.sdk.android.share.model.ShareToFriendsContent

internal class FacebookShareToFriendsHandler(private val activity: Activity) : ShareToFriendsHandler {
    override fun shareToFriends(content: ShareToFriendsContent, callback: Callback<String>) {
        val facebookShareToFriendsContent = (content as? FacebookShareToFriendsContent) ?: run {
            callback.onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage(null)))
            return
        }
        val gameRequest = facebookShareToFriendsContent.request

        // Only INVITE_FRIENDS takes the invite path; every other value goes to the targeted
        // request.
        if (facebookShareToFriendsContent.type == ShareToFriendsType.INVITE_FRIENDS) {
            inviteFriends(gameRequest, callback)
        } else {
            val friendUidList = facebookShareToFriendsContent.friendUidList
            // An empty friend list stops here, before any fragment is started.
            if (friendUidList.isNotEmpty()) {
                val builder = GameRequestContent.Builder()
                    .setTitle(gameRequest.title)
                    .setMessage(gameRequest.message)
                    .setData(gameRequest.metaData)
                    .setRecipients(friendUidList)
                FacebookFriendsProxyFragment.start(activity, builder.build(), callback)
            } else {
                callback.onResult(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage(null)))
            }
        }
    }

    /**
     * Unlike the targeted path, no recipients or metadata are set on this request.
     */
    private fun inviteFriends(request: FacebookGameRequest, callback: Callback<String>) {
        val requestContent = GameRequestContent.Builder()
            .setTitle(request.title)
            .setMessage(request.message)
            .build()
        FacebookFriendsProxyFragment.start(activity, requestContent, callback)
    }
}
