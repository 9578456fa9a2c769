/*
 * Shared helpers for share media preparers that stage files in the SDK cache directory. They reuse
 * a cached file while it still resolves to a shared URI, and give new files a prefixed, unique
 * name. They also delete prefixed files older than the TTL. The prefix links naming and cleanup:
 * only files that carry it are ever candidates for deletion.
 */
package com.ixtefen.sdk.android.share.utils

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.getMSDKCacheDir
import com.ixtefen.sdk.android.share.model.CacheableShareContent
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.utils.FileUtils
import kotlinx.coroutines.withContext
import java.io.File
import java.util.UUID

internal abstract class BaseShareMediaPreparer<T : ShareContent> : ShareMediaPreparer<T> {
    protected fun getShareCacheDirPath(): String =
        MSDK.application.getMSDKCacheDir().absolutePath

    /**
     * Returns the cached path only while FileUtils can still produce a shared URI for it.
     * Otherwise it clears the field, so later calls return null at once.
     */
    protected fun getCachedFilePath(content: CacheableShareContent): String? {
        val path = content.cachedFilePath ?: return null
        if (FileUtils.getSharedFileUri(path) != null) {
            return path
        }
        content.cachedFilePath = null
        return null
    }

    /**
     * Yields null when listFiles returns null, for example when the directory is missing. A file
     * is deleted only if it was last modified before now minus the TTL.
     */
    protected suspend fun cleanupExpiredShareFiles(): Unit? = withContext(MSDKDispatchers.IO) {
        val expiredBefore = System.currentTimeMillis() - SHARE_FILE_TTL_MILLIS
        File(getShareCacheDirPath()).listFiles()?.forEach { file ->
            if (file.isFile && file.name.startsWith(SHARE_FILE_PREFIX) && file.lastModified() < expiredBefore) {
                file.delete()
            }
        }
    }

    /**
     * For example, "photo.jpg" becomes "msdk_share_photo_<uuid>.jpg". A name with no dot, or whose
     * only dot is at index 0 such as ".hidden", keeps its whole text before the suffix.
     */
    protected fun String.appendUniqueShareFileId(): String {
        val extensionIndex = lastIndexOf('.')
        val uniqueSuffix = "_${UUID.randomUUID()}"
        return if (extensionIndex > 0) {
            "$SHARE_FILE_PREFIX${substring(0, extensionIndex)}$uniqueSuffix${substring(extensionIndex)}"
        } else {
            "$SHARE_FILE_PREFIX${this}$uniqueSuffix"
        }
    }

    companion object {
        private const val SHARE_FILE_PREFIX = "msdk_share_"
        /**
         * 24 hours, which is 86,400,000 milliseconds.
         */
        private const val SHARE_FILE_TTL_MILLIS = 24 * 60 * 60 * 1000L
    }
}
