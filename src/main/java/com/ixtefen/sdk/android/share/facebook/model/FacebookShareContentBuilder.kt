/*
 * Turns the key/value Bundle of a share request into Facebook share content objects, with one
 * build method per content kind. Each method reads fixed Bundle keys, uses empty strings for
 * missing text, and picks a content class from an integer selector key. Media loading goes to the
 * inherited ShareContentBuilder helpers; the private buildVideo, buildImage and buildSticker only
 * choose the key names.
 */
package com.ixtefen.sdk.android.share.facebook.model

import android.os.Bundle

import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.model.ShareContentBuilder
import com.ixtefen.sdk.android.share.model.ShareContentFactory
import com.ixtefen.sdk.android.share.model.ShareImageContent
import com.ixtefen.sdk.android.share.model.ShareToFriendsContent
import com.ixtefen.sdk.android.share.model.ShareVideoContent

class FacebookShareContentBuilder : ShareContentBuilder() {
    /**
     * Constant identifier this builder reports through the inherited platformType.
     */
    override val platformType: Int = PlatformType.FACEBOOK

    override fun buildTextContent(bundle: Bundle): ShareContent {
        // getInt returns 0 when the key is absent, so only an explicit 1 selects plain text. Every
        // other value, including a missing key, gives a Messenger link share.
        val shareTextContentTarget = bundle.getInt("textTarget")
        return if (shareTextContentTarget == ShareContentFactory.FACEBOOK_TEXT_TARGET_FACEBOOK) {
            buildSingleTextContent(bundle)
        } else {
            MessengerShareTextContent.Builder()
                .link(bundle.getString("link").orEmpty())
                .build()
        }
    }

    override fun buildImageContent(bundle: Bundle): ShareContent {
        return FacebookShareImageContent.Builder()
            .images(
                *buildImageContentList(
                    bundle,
                    "imageFilePathList",
                    "imageFileUriList",
                    "imageData",
                    "imageResList"
                ).toTypedArray()
            )
            .hashtag(bundle.getString("hashTags").orEmpty())
            .build()
    }

    override fun buildVideoContent(bundle: Bundle): ShareContent {
        // 1 builds a story with background video, background image and sticker, and 2 builds a
        // reel with video and sticker. Any other value, including a missing key read as 0, builds
        // a plain video post with a hashtag.
        return when (bundle.getInt("videoType")) {
            ShareContentFactory.VIDEO_TYPE_STORY -> {
                //Story Video
                FacebookShareStoryContent.Builder()
                    .backgroundVideo(buildVideo(bundle))
                    .backgroundImage(buildImage(bundle))
                    .sticker(buildSticker(bundle))
                    .topBackgroundColor(bundle.getString("topBackgroundColor").orEmpty())
                    .bottomBackgroundColor(
                        bundle.getString("bottomBackgroundColor").orEmpty()
                    )
                    .build()
            }

            ShareContentFactory.FACEBOOK_VIDEO_TYPE_REELS -> {
                //Reels Video
                FacebookShareReelsContent.Builder()
                    .video(buildVideo(bundle))
                    .sticker(buildSticker(bundle))
                    .build()
            }

            else -> {
                //Default Video
                FacebookShareVideoContent.Builder()
                    .video(buildVideo(bundle))
                    .hashtag(bundle.getString("hashTags").orEmpty())
                    .build()
            }
        }
    }

    override fun buildFriendsContent(bundle: Bundle): ShareToFriendsContent {
        val request = FacebookGameRequest.Builder()
            .title(bundle.getString("title").orEmpty())
            .message(bundle.getString("message").orEmpty())
            .metaData(bundle.getString("metaData").orEmpty())
            .objectId(bundle.getString("objectId").orEmpty())
            .build()
        // Normalizes the raw int: only exactly INVITE_FRIENDS (1) is kept, and any other value,
        // such as 0, 5 or an absent key, becomes SHARE_TO_FRIENDS.
        val type = if (bundle.getInt("shareToFriendsType") == ShareToFriendsType.INVITE_FRIENDS) {
            ShareToFriendsType.INVITE_FRIENDS
        } else {
            ShareToFriendsType.SHARE_TO_FRIENDS
        }
        // A missing array gives an empty list, so friendUids is called with no arguments.
        val friendUids = bundle.getStringArray("friendUidList")?.toList().orEmpty()
        return FacebookShareToFriendsContent.Builder()
            .request(request)
            .type(type)
            .friendUids(*friendUids.toTypedArray())
            .build()
    }

    private fun buildVideo(bundle: Bundle): ShareVideoContent = buildSingleVideoContent(
        bundle, "videoFilePath", "videoFileUri", "videoRes"
    )

    /**
     * buildImage and buildSticker use the same helper and differ only in their key prefix. A
     * story's background image and its sticker therefore come from separate Bundle entries.
     */
    private fun buildImage(bundle: Bundle): ShareImageContent = buildSingleImageContent(
        bundle, "imageFilePath", "imageFileUri", "imageData", "imageRes"
    )

    private fun buildSticker(bundle: Bundle): ShareImageContent = buildSingleImageContent(
        bundle, "stickerFilePath", "stickerFileUri", "stickerData", "stickerRes"
    )
}
