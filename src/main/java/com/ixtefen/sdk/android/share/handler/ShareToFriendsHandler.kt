/*
 * Shares content to friends, reporting the outcome to the given nullable-string callback.
 */
package com.ixtefen.sdk.android.share.handler

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.share.model.ShareToFriendsContent

interface ShareToFriendsHandler {
    fun shareToFriends(content: ShareToFriendsContent, callback: Callback<String?>)
}
