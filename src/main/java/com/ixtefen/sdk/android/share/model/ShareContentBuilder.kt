/*
 * Turns a Bundle of share parameters into ShareContent for one platform. build ignores bundles
 * meant for other platform types, then picks a content kind from KEY_CONTENT_TYPE and calls an
 * overridable hook. The default hooks read fixed keys through the companion helpers. Each helper
 * checks its sources in a fixed priority and returns content from the first source it finds.
 */
package com.ixtefen.sdk.android.share.model

import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.model.PlatformParamsBuilder

abstract class ShareContentBuilder : PlatformParamsBuilder {

    /**
     * Compared with the platformType passed to build; a mismatch makes build return null.
     */
    protected abstract val platformType: Int

    protected open fun buildTextContent(
        bundle: Bundle
    ): ShareContent {
        return buildSingleTextContent(bundle)
    }

    protected open fun buildImageContent(
        bundle: Bundle
    ): ShareContent {
        // These are the default keys for the single-image helper; subclasses can override this
        // hook to read other keys or build lists.
        return buildSingleImageContent(bundle, "imageFilePath", "imageFileUri", "imageData", "imageRes")
    }

    protected open fun buildVideoContent(
        bundle: Bundle
    ): ShareContent {
        return buildSingleVideoContent(bundle, "videoFilePath", "videoFileUri", "videoRes")
    }

    /**
     * The default ignores the bundle and returns a SimpleShareToFriendsContent built with no
     * arguments.
     */
    protected open fun buildFriendsContent(
        bundle: Bundle
    ): ShareToFriendsContent {
        return SimpleShareToFriendsContent()
    }

    override fun build(
        platformType: Int,
        bundle: Bundle
    ): ShareContent? {
        if (this.platformType != platformType) {
            return null
        }
        // getInt yields 0 for a missing key, so a bundle without KEY_CONTENT_TYPE is built as
        // text. Any value outside 0 to 3 gives null.
        return when (bundle.getInt(KEY_CONTENT_TYPE)) {
            TEXT_CONTENT_TYPE -> buildTextContent(bundle)
            IMAGE_CONTENT_TYPE -> buildImageContent(bundle)
            VIDEO_CONTENT_TYPE -> buildVideoContent(bundle)
            FRIENDS_CONTENT_TYPE -> buildFriendsContent(bundle)
            else -> null
        }
    }

    companion object {
        const val KEY_CONTENT_TYPE = "KEY_CONTENT_TYPE"
        const val TEXT_CONTENT_TYPE = 0
        const val IMAGE_CONTENT_TYPE = 1
        const val VIDEO_CONTENT_TYPE = 2
        const val FRIENDS_CONTENT_TYPE = 3

        /**
         * Missing strings become empty strings and missing hashtags an empty array, so a text
         * content is always built.
         */
        fun buildSingleTextContent(
            bundle: Bundle
        ): ShareTextContent {
            return ShareTextContent.Builder()
                .content(bundle.getString("content") ?: "")
                .link(bundle.getString("link") ?: "")
                .hashtags(*(bundle.getStringArray("hashTags") ?: arrayOf()))
                .build()
        }

        /**
         * The priority is file paths, then URIs, then a single byte array, then resource ids, and
         * an empty array falls through to the next source. For example, paths [a.png] plus a URI
         * list give one ShareImageFileContent for a.png and ignore the URIs. If nothing is found,
         * the result is an empty list.
         */
        fun buildImageContentList(
            bundle: Bundle,
            filePathListKey: String,
            fileUriListKey: String,
            dataKey: String,
            resListKey: String
        ): List<ShareImageContent> {
            val filePathList = bundle.getStringArray(filePathListKey) ?: arrayOf()
            if (filePathList.isNotEmpty()) {
                return filePathList.map { ShareImageFileContent(filePath = it) }
            }
            val fileUriList = (if (BuildEnv.Version.isAndroid13orAbove) {
                bundle.getParcelableArrayList(fileUriListKey, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                bundle.getParcelableArrayList<Uri>(fileUriListKey)
            }) ?: arrayListOf()
            if (fileUriList.isNotEmpty()) {
                return fileUriList.map { ShareImageFileContent(fileUri = it) }
            }
            // A byte array produces a one-element list, unlike the other sources.
            val data = bundle.getByteArray(dataKey)
            if (data != null) {
                return listOf(ShareImageBytesContent(data = data))
            }
            return bundle.getIntArray(resListKey)?.map {
                ShareImageResourceContent(resId = it)
            } ?: emptyList()
        }

        /**
         * Returns file content when a path or URI exists, else byte content, else resource
         * content, so it never returns null.
         */
        fun buildSingleImageContent(
            bundle: Bundle,
            filePathKey: String,
            fileUriKey: String,
            dataKey: String,
            resKey: String
        ): ShareImageContent {
            val filePath = bundle.getString(filePathKey) ?: ""
            val fileUri = if (BuildEnv.Version.isAndroid13orAbove) {
                bundle.getParcelable(fileUriKey, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                bundle.getParcelable<Parcelable>(fileUriKey) as? Uri
            }
            // When both a path and a URI are present, both go into the same ShareImageFileContent.
            if (filePath.isNotEmpty() || fileUri != null) {
                return ShareImageFileContent(filePath = filePath, fileUri = fileUri)
            }
            // getInt gives 0 when resKey is absent, so an empty bundle yields a resource content
            // with id 0.
            return bundle.getByteArray(dataKey)?.let {
                ShareImageBytesContent(data = it)
            } ?: ShareImageResourceContent(resId = bundle.getInt(resKey))
        }

        /**
         * Uses the same priority as buildImageContentList without the byte array step: paths, then
         * URIs, then resource ids, else an empty list.
         */
        fun buildVideoContentList(
            bundle: Bundle,
            filePathListKey: String,
            fileUriListKey: String,
            resListKey: String
        ): List<ShareVideoContent> {
            val filePathList = bundle.getStringArray(filePathListKey) ?: arrayOf()
            if (filePathList.isNotEmpty()) {
                return filePathList.map { ShareVideoFileContent(filePath = it) }
            }
            val fileUriList = (if (BuildEnv.Version.isAndroid13orAbove) {
                bundle.getParcelableArrayList(fileUriListKey, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                bundle.getParcelableArrayList<Uri>(fileUriListKey)
            }) ?: arrayListOf()
            if (fileUriList.isNotEmpty()) {
                return fileUriList.map { ShareVideoFileContent(fileUri = it) }
            }
            return bundle.getIntArray(resListKey)?.map {
                ShareVideoResourceContent(resId = it)
            } ?: emptyList()
        }

        fun buildSingleVideoContent(
            bundle: Bundle,
            filePathKey: String,
            fileUriKey: String,
            resKey: String
        ): ShareVideoContent {
            val filePath = bundle.getString(filePathKey) ?: ""
            val fileUri = if (BuildEnv.Version.isAndroid13orAbove) {
                bundle.getParcelable(fileUriKey, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                bundle.getParcelable<Parcelable>(fileUriKey) as? Uri
            }
            if (filePath.isNotEmpty() || fileUri != null) {
                return ShareVideoFileContent(filePath = filePath, fileUri = fileUri)
            }
            // The resource id is 0 when resKey is missing.
            return ShareVideoResourceContent(resId = bundle.getInt(resKey))
        }
    }
}
