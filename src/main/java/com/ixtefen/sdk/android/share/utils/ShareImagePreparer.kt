/*
 * Turns image share content into a Uri that can be shared. prepare returns null for invalid
 * content or an empty output name, and hands back a file item's own Uri or path directly.
 * Cacheable byte and resource content goes through getImageFilePath. That method first reuses a
 * path cached on the content; otherwise it writes a new file into the share cache directory and
 * stores the path on the content. The path is then turned into a Uri by
 * FileUtils.getSharedFileUri.
 */
package com.ixtefen.sdk.android.share.utils

import android.net.Uri
import com.ixtefen.sdk.android.exts.fallbackFileExtension
import com.ixtefen.sdk.android.exts.getImageFileExtension
import com.ixtefen.sdk.android.exts.toBitmap
import com.ixtefen.sdk.android.share.exts.decodeImageBitmap
import com.ixtefen.sdk.android.share.model.CacheableShareContent
import com.ixtefen.sdk.android.share.model.ShareImageBytesContent
import com.ixtefen.sdk.android.share.model.ShareImageContent
import com.ixtefen.sdk.android.share.model.ShareImageFileContent
import com.ixtefen.sdk.android.share.model.ShareImageResourceContent
import com.ixtefen.sdk.android.utils.FileUtils

internal class ShareImagePreparer : BaseShareMediaPreparer<ShareImageContent>() {

    override suspend fun prepare(content: ShareImageContent, outputFileName: String): Uri? {
        if (content.isInvalid() || outputFileName.isEmpty()) return null
        if (content is ShareImageFileContent) {
            // An explicit fileUri wins; the path is converted only when no Uri was given.
            return content.fileUri ?: FileUtils.getSharedFileUri(content.filePath)
        }
        // Anything else that is not cacheable yields null rather than being written to disk.
        if (content !is CacheableShareContent) return null
        return FileUtils.getSharedFileUri(getImageFilePath(content, outputFileName))
    }

    private suspend fun getImageFilePath(
        content: ShareImageContent,
        outputFileName: String,
    ): String? {
        when (content) {
            is ShareImageFileContent -> {
                return content.filePath
            }

            is ShareImageBytesContent -> {
                // A path from an earlier prepare of the same content is returned before any
                // cleanup or write, so repeated shares reuse one file.
                val cachedPath = getCachedFilePath(content)
                if (cachedPath != null) {
                    return cachedPath
                }
                // Expired share files are cleaned up only when a new file is about to be written.
                cleanupExpiredShareFiles()
                // The detected extension has two jobs. It chooses the fallback extension for the
                // file name, and it decides whether bytes are written raw or re-encoded. For
                // example, "photo" with detectable bytes keeps the detected extension, while
                // undetectable bytes fall back to "png".
                val imageFileExt = content.imageData.getImageFileExtension()
                val imageFileName = fallbackFileExtension(outputFileName) {
                    imageFileExt ?: "png"
                }
                // The unique id is appended after the extension has been resolved, so
                // fallbackFileExtension sees the plain name.
                val uniqueImageFileName = imageFileName.appendUniqueShareFileId()
                // If we can detect the image file extension, write bytes directly without re-encoding.
                if (imageFileExt != null) {
                    val path = FileUtils.saveBytesToFileAsync(
                        content.imageData,
                        uniqueImageFileName,
                        getShareCacheDirPath(),
                    )
                    // The path is saved on the content, so getCachedFilePath can return it on the
                    // next call.
                    content.cachedFilePath = path
                    return path
                }

                // If we can't detect the image file extension, decode the bytes into a bitmap and re-encode it.
                val bitmap = content.imageData.toBitmap() ?: return null
                try {
                    val path = FileUtils.saveBitmapToFileAsync(
                        bitmap,
                        uniqueImageFileName,
                        getShareCacheDirPath(),
                    )
                    content.cachedFilePath = path
                    return path
                } finally {
                    // The finally block recycles the decoded bitmap whether the save returns or
                    // throws. The isRecycled check keeps it from being recycled twice.
                    if (!bitmap.isRecycled) {
                        bitmap.recycle()
                    }
                }
            }

            is ShareImageResourceContent -> {
                val cachedPath = getCachedFilePath(content)
                if (cachedPath != null) {
                    return cachedPath
                }
                cleanupExpiredShareFiles()
                // Resource images always go through a decoded bitmap, so "png" is the only
                // fallback extension.
                val bitmap = content.decodeImageBitmap() ?: return null
                try {
                    val uniqueImageFileName = fallbackFileExtension(outputFileName) {
                        "png"
                    }.appendUniqueShareFileId()
                    val path = FileUtils.saveBitmapToFileAsync(
                        bitmap,
                        uniqueImageFileName,
                        getShareCacheDirPath(),
                    )
                    // The path is cached on the content here as well, so a later call skips
                    // decoding.
                    content.cachedFilePath = path
                    return path
                } finally {
                    if (!bitmap.isRecycled) {
                        bitmap.recycle()
                    }
                }
            }

            else -> {
                return null
            }
        }
    }
}
