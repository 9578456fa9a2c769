/*
 * Turns video share content into a Uri that can be shared. prepare returns null for invalid
 * content or an empty output name, and returns a file item's Uri or path directly. Cacheable
 * raw-resource videos go through getVideoFilePath. It reuses a path cached on the content, or
 * copies the raw resource into the share cache directory and records the new path. That path is
 * then converted by FileUtils.getSharedFileUri.
 */
package com.ixtefen.sdk.android.share.utils

import android.net.Uri
import com.ixtefen.sdk.android.exts.fallbackFileExtension
import com.ixtefen.sdk.android.share.model.CacheableShareContent
import com.ixtefen.sdk.android.share.model.ShareVideoContent
import com.ixtefen.sdk.android.share.model.ShareVideoFileContent
import com.ixtefen.sdk.android.share.model.ShareVideoResourceContent
import com.ixtefen.sdk.android.utils.FileUtils

internal class ShareVideoPreparer : BaseShareMediaPreparer<ShareVideoContent>() {

    override suspend fun prepare(content: ShareVideoContent, outputFileName: String): Uri? {
        if (content.isInvalid() || outputFileName.isEmpty()) return null
        if (content is ShareVideoFileContent) {
            // An explicit fileUri is preferred over converting filePath.
            return content.fileUri ?: FileUtils.getSharedFileUri(content.filePath)
        }
        if (content !is CacheableShareContent) return null
        return FileUtils.getSharedFileUri(getVideoFilePath(content, outputFileName))
    }

    private suspend fun getVideoFilePath(
        content: ShareVideoContent,
        outputFileName: String,
    ): String? {
        when (content) {
            is ShareVideoFileContent -> {
                return content.filePath
            }

            is ShareVideoResourceContent -> {
                // A path cached by an earlier call is returned before cleanup, so the raw resource
                // is copied only once.
                val cachedPath = getCachedFilePath(content)
                if (cachedPath != null) {
                    return cachedPath
                }
                cleanupExpiredShareFiles()
                // When outputFileName lacks an extension, the raw resource's own extension is
                // used, then "mp4".
                val videoFileName = fallbackFileExtension(outputFileName) {
                    FileUtils.getRawResourceFileExtension(content.videoRes)
                        ?: "mp4"
                }
                val uniqueOutputFileName = videoFileName.appendUniqueShareFileId()
                val path = FileUtils.saveRawToFileAsync(
                    content.videoRes,
                    uniqueOutputFileName,
                    getShareCacheDirPath(),
                )
                // Storing the path lets getCachedFilePath return it on the next prepare.
                content.cachedFilePath = path
                return path
            }

            else -> {
                return null
            }
        }
    }
}
