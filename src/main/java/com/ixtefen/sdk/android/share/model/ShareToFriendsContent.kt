/*
 * Marks share content meant for friends, apart from other ShareContent.
 */
package com.ixtefen.sdk.android.share.model

interface ShareToFriendsContent : ShareContent
