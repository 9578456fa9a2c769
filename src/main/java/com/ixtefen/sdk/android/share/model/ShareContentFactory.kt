/*
 * Turns a caller's Bundle of share parameters into a share content object for a given platform,
 * and defines the Bundle keys and value codes that callers and platform builders share. Each
 * create method first writes an int under "KEY_CONTENT_TYPE" into the caller's own Bundle (0 text,
 * 1 image, 2 video, 3 friends), so the Bundle is changed in place. It then offers that Bundle to
 * each PlatformParamsBuilder that ComponentLoader supplies and keeps the first non-null result of
 * the expected type. Only when no builder yields one does it fall back to ShareContentBuilder's
 * generic builders, or to an empty friends content.
 */
package com.ixtefen.sdk.android.share.model

import android.os.Bundle

import com.ixtefen.sdk.android.component.ComponentLoader
import com.ixtefen.sdk.android.model.PlatformParamsBuilder

/**
 * A centralized object for creating a [ShareContent]. Use [createTextContent], [createImageContent],
 * [createVideoContent] or [createFriendsContent] method to create a [ShareContent].
 */
object ShareContentFactory {

    /**
     * Key for message of a text share content.
     */
    const val KEY_MESSAGE = "message"

    /**
     * Key for hash tags of a text share content.
     */
    const val KEY_HASHTAGS = "hashTags"

    /**
     * Key for title of a share content.
     */
    const val KEY_TITLE = "title"

    /**
     * Key for description of a share content.
     */
    const val KEY_DESCRIPTION = "description"

    /**
     * Key for link of a share content.
     */
    const val KEY_LINK = "link"

    /**
     * Key for content of a share content.
     */
    const val KEY_CONTENT = "content"

    /**
     * Key for enable edit text of a share to friend content.
     */
    const val KEY_ENABLE_EDIT_TEXT = "enableEditText"

    /**
     * Key for friends uid list of a share to friends content.
     */
    const val KEY_FRIEND_UID_LIST = "friendUidList"

    /**
     * Key for scene of a share content.
     */
    const val KEY_SCENE = "scene"

    /**
     * Key for file path of the single image.
     */
    const val KEY_IMAGE_FILE_PATH = "imageFilePath"

    /**
     * Key for file uri of the single image.
     */
    const val KEY_IMAGE_FILE_URI = "imageFileUri"

    /**
     * Key for resource id of the single image.
     */
    const val KEY_IMAGE_RES = "imageRes"

    /**
     * Key for file path of the images.
     */
    const val KEY_IMAGE_FILE_PATH_LIST = "imageFilePathList"

    /**
     * Key for file uri of the images.
     */
    const val KEY_IMAGE_FILE_URI_LIST = "imageFileUriList"

    /**
     * Key for resource id of the images.
     */
    const val KEY_IMAGE_RES_LIST = "imageResList"

    /**
     * Key for image data of the single image.
     */
    const val KEY_IMAGE_DATA = "imageData"

    /**
     * Key for thumb file path of the single image.
     */
    const val KEY_THUMB_FILE_PATH = "thumbFilePath"

    /**
     * Key for thumb file uri of the single image.
     */
    const val KEY_THUMB_FILE_URI = "thumbFileUri"

    /**
     * Key for thumb resource id of the single image.
     */
    const val KEY_THUMB_RES = "thumbRes"

    /**
     * Key for thumb data of the single image.
     */
    const val KEY_THUMB_DATA = "thumbData"

    /**
     * Key for video url of the video content.
     */
    const val KEY_VIDEO_URL = "videoUrl"

    /**
     * Key for video low band url of the video content.
     */
    const val KEY_VIDEO_LOW_BAND_URL = "videoLowBandUrl"

    /**
     * Key for file path of the single video.
     */
    const val KEY_VIDEO_FILE_PATH = "videoFilePath"

    /**
     * Key for file uri of the single video.
     */
    const val KEY_VIDEO_FILE_URI = "videoFileUri"

    /**
     * Key for resource id of the single video.
     */
    const val KEY_VIDEO_RES = "videoRes"

    /**
     * Key for file path of the videos.
     */
    const val KEY_VIDEO_FILE_PATH_LIST = "videoFilePathList"

    /**
     * Key for file uri of the videos.
     */
    const val KEY_VIDEO_FILE_URI_LIST = "videoFileUriList"

    /**
     * Key for resource id of the videos.
     */
    const val KEY_VIDEO_RES_LIST = "videoResList"

    /**
     * Key for object id of the video content.
     */
    const val KEY_OBJECT_ID = "objectId"

    /**
     * Key for meta data of the video content.
     */
    const val KEY_META_DATA = "metaData"

    /**
     * Key for video type of the video content.
     *
     * The value passed in to the key should be one of these values: [VIDEO_TYPE_NORMAL],
     * [VIDEO_TYPE_STORY] or [FACEBOOK_VIDEO_TYPE_REELS].
     */
    const val KEY_VIDEO_TYPE = "videoType"

    /**
     * Key for sticker data of the video content.
     */
    const val KEY_STICKER_DATA = "stickerData"

    /**
     * Key for sticker file path of the video content.
     */
    const val KEY_STICKER_FILE_PATH = "stickerFilePath"

    /**
     * Key for sticker file uri of the video content.
     */
    const val KEY_STICKER_FILE_URI = "stickerFileUri"

    /**
     * Key for sticker resource id of the video content.
     */
    const val KEY_STICKER_RES = "stickerRes"

    /**
     * Key for top background color of the video content.
     */
    const val KEY_TOP_BACKGROUND_COLOR = "topBackgroundColor"

    /**
     * Key for bottom background color of the video content.
     */
    const val KEY_BOTTOM_BACKGROUND_COLOR = "bottomBackgroundColor"

    /**
     * Key for green screen of the video content.
     */
    const val KEY_GREEN_SCREEN = "greenScreen"

    /**
     * Key for sharing type of a shared friend content.
     */
    const val KEY_SHARE_TO_FRIENDS_TYPE = "shareToFriendsType"

    /**
     * Key for text target of a text share content.
     *
     * It can be: [FACEBOOK_TEXT_TARGET_MESSENGER] or [FACEBOOK_TEXT_TARGET_FACEBOOK].
     */
    const val KEY_TEXT_TARGET = "textTarget"

    /**
     * Key for share to type of a shared image content.
     */
    const val KEY_SHARE_TO_TYPE = "shareToType"

    /**
     * Value of [KEY_SCENE] parameter. The scene indicates that the image/video should be shared to chat.
     */
    const val WECHAT_SCENE_CHAT = 0

    /**
     * Value of [KEY_SCENE] parameter. The scene indicates that the image/video should be shared to moments.
     */
    const val WECHAT_SCENE_MOMENTS = 1

    /**
     * Value of [KEY_VIDEO_TYPE] parameter. The video type indicates a normal video.
     */
    const val VIDEO_TYPE_NORMAL = 0

    /**
     * Value of [KEY_VIDEO_TYPE] parameter. The video type indicates that the video is for stories.
     */
    const val VIDEO_TYPE_STORY = 1

    /**
     * Value of [KEY_VIDEO_TYPE] parameter. The video type indicates that the video is for reels.
     */
    const val FACEBOOK_VIDEO_TYPE_REELS = 2

    /**
     * Value of [KEY_TEXT_TARGET] parameter. The text target indicates that the text is shared using messenger.
     */
    const val FACEBOOK_TEXT_TARGET_MESSENGER = 0

    /**
     * Value of [KEY_TEXT_TARGET] parameter. The text target indicates that the text is shared using facebook.
     */
    const val FACEBOOK_TEXT_TARGET_FACEBOOK = 1

    /**
     * Create a text content to be shared to another application.
     *
     * @param platformType The social platform type for sharing.
     * @param bundle The platform params for text sharing.
     */
    @JvmStatic
    fun createTextContent(platformType: Int, bundle: Bundle): ShareContent {
        // Tag the bundle with the requested content type for the platform builders
        bundle.putInt(ShareContentBuilder.KEY_CONTENT_TYPE, ShareContentBuilder.TEXT_CONTENT_TYPE)
        // Builders are asked in the order ComponentLoader returns them. A builder that returns
        // null, or returns an object that is not a ShareContent, is skipped, so the first match in
        // that order wins. For example, if the first builder returns null and the second and third
        // both return a ShareContent, the second one's result is used.
        val content: ShareContent? = ComponentLoader.getComponents(PlatformParamsBuilder::class)
            .mapNotNull { builder -> builder.build(platformType, bundle) }
            .filterIsInstance<ShareContent>()
            .firstOrNull()

        // A null here means no builder handled this platform type for a text request. That
        // includes the case where ComponentLoader supplies no builders at all.
        return content ?: run {
            // The fallback reads the same Bundle, which now also holds the content type tag 0.
            ShareContentBuilder.buildSingleTextContent(bundle)
        }
    }

    /**
     * Create an image content to be shared to another application.
     *
     * @param platformType The social platform type for sharing.
     * @param bundle The platform params for image sharing.
     */
    @JvmStatic
    fun createImageContent(platformType: Int, bundle: Bundle): ShareContent {
        // Tag the bundle with the requested content type for the platform builders
        bundle.putInt(ShareContentBuilder.KEY_CONTENT_TYPE, ShareContentBuilder.IMAGE_CONTENT_TYPE)
        // This uses the same selection as the text path, but builders now see content type 1 in
        // the Bundle. A builder that serves several content types can use that tag to tell this
        // request apart from text or video.
        val content: ShareContent? = ComponentLoader.getComponents(PlatformParamsBuilder::class)
            .mapNotNull { builder -> builder.build(platformType, bundle) }
            .filterIsInstance<ShareContent>()
            .firstOrNull()

        // Falls back only when no builder produced a ShareContent for this platform type.
        return content ?: run {
            // The generic image builder is told which keys to read, so the single-image keys are
            // passed here. SystemShareContentBuilder calls the same method with the thumbnail keys
            // instead.
            ShareContentBuilder.buildSingleImageContent(
                bundle,
                KEY_IMAGE_FILE_PATH,
                KEY_IMAGE_FILE_URI,
                KEY_IMAGE_DATA,
                KEY_IMAGE_RES
            )
        }
    }

    /**
     * Create a video content to be shared to another application.
     *
     * @param platformType The social platform type for sharing.
     * @param bundle The platform params for video sharing.
     */
    @JvmStatic
    fun createVideoContent(platformType: Int, bundle: Bundle): ShareContent {
        // Tag the bundle with the requested content type for the platform builders
        bundle.putInt(ShareContentBuilder.KEY_CONTENT_TYPE, ShareContentBuilder.VIDEO_CONTENT_TYPE)
        // Builders see content type 2, and as above the first non-null ShareContent in
        // ComponentLoader order is kept.
        val content: ShareContent? = ComponentLoader.getComponents(PlatformParamsBuilder::class)
            .mapNotNull { builder -> builder.build(platformType, bundle) }
            .filterIsInstance<ShareContent>()
            .firstOrNull()

        // Falls back only when no builder produced a ShareContent for this platform type.
        return content ?: run {
            // Unlike the image fallback, no data key is passed; only the file path, file uri and
            // resource id keys are handed over.
            ShareContentBuilder.buildSingleVideoContent(
                bundle,
                KEY_VIDEO_FILE_PATH,
                KEY_VIDEO_FILE_URI,
                KEY_VIDEO_RES
            )
        }
    }

    /**
     * Create a share to friend content to be shared to another application.
     *
     * @param platformType The social platform type for sharing.
     * @param bundle The platform params for friend sharing.
     */
    @JvmStatic
    fun createFriendsContent(platformType: Int, bundle: Bundle): ShareToFriendsContent {
        // Tag the bundle with the requested content type for the platform builders
        bundle.putInt(ShareContentBuilder.KEY_CONTENT_TYPE, ShareContentBuilder.FRIENDS_CONTENT_TYPE)
        // The filter here is for ShareToFriendsContent. A builder that returns a plain
        // ShareContent for content type 3 is therefore skipped, and the search moves on to the
        // next builder.
        val content: ShareToFriendsContent? = ComponentLoader.getComponents(PlatformParamsBuilder::class)
            .mapNotNull { builder -> builder.build(platformType, bundle) }
            .filterIsInstance<ShareToFriendsContent>()
            .firstOrNull()

        // With no matching builder the caller still gets a non-null value. That value is a
        // SimpleShareToFriendsContent, which holds no fields and never reads the Bundle, so
        // parameters such as KEY_FRIEND_UID_LIST are not carried in this case.
        return content ?: SimpleShareToFriendsContent()
    }
}
