/*
 * Suspend helpers that turn a URI into a bitmap, file path, name, size or MIME type. Each call
 * builds a fresh FileUriParser or decoder on the application context. A separate helper grants
 * other packages read access to a URI, based on the platform type.
 */
package com.ixtefen.sdk.android.utils

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Size

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.app.AppManager
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.image.UriBitmapDecoderFactory
import com.ixtefen.sdk.android.model.FileType

import kotlinx.coroutines.withContext

object UriUtils {
    /**
     * Returns null when the factory has no decoder for the file type; otherwise it returns the
     * decoder's bitmap, with targetSize passed through unchanged.
     */
    suspend fun imageUriToBitmap(uri: Uri, targetSize: Size? = null): Bitmap? =
        UriBitmapDecoderFactory.create(FileType.IMAGE)?.toBitmap(uri, targetSize)

    suspend fun videoUriToBitmap(uri: Uri, targetSize: Size? = null): Bitmap? =
        UriBitmapDecoderFactory.create(FileType.VIDEO)?.toBitmap(uri, targetSize)

    suspend fun getFilePath(uri: Uri, fileType: FileType = FileType.DEFAULT): String? {
        return FileUriParser(MSDK.application).getFilePath(uri, fileType)
    }

    suspend fun getFileName(uri: Uri, fileType: FileType = FileType.DEFAULT): String? {
        return FileUriParser(MSDK.application).getFileName(uri, fileType)
    }

    suspend fun getFileSize(uri: Uri, fileType: FileType = FileType.DEFAULT): Long? {
        return FileUriParser(MSDK.application).getFileSize(uri, fileType)
    }

    /**
     * Unlike the path, name and size helpers, this one moves the parser call onto the IO
     * dispatcher itself.
     */
    suspend fun getMimeType(uri: Uri, fileType: FileType = FileType.DEFAULT): String? =
        withContext(MSDKDispatchers.IO) {
            FileUriParser(MSDK.application).getMimeType(uri, fileType)
        }

    fun grantUriPermission(uri: Uri, platformType: Int) {
        val packageNames = AppManager.getPackageNames(platformType)
        // Each package from AppManager gets read-only access; an empty list grants nothing.
        packageNames.forEach { packageName ->
            MSDK.application.grantUriPermission(
                packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
    }
}
