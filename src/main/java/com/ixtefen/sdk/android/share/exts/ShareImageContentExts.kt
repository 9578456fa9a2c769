/*
 * Extensions that turn the ShareImageContent variants into either a prepared Uri or a size-limited
 * byte array. Raw byte content is compressed directly. File and resource content is first decoded
 * to a Bitmap on MSDKDispatchers.IO and then compressed. Unsupported variants and failed decodes
 * yield null rather than throwing.
 */
package com.ixtefen.sdk.android.share.exts

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.compress
import com.ixtefen.sdk.android.exts.decodeBitmap
import com.ixtefen.sdk.android.exts.toBitmap
import com.ixtefen.sdk.android.share.model.ShareImageBytesContent
import com.ixtefen.sdk.android.share.model.ShareImageContent
import com.ixtefen.sdk.android.share.model.ShareImageFileContent
import com.ixtefen.sdk.android.share.model.ShareImageResourceContent
import com.ixtefen.sdk.android.share.utils.ShareImagePreparer
import com.ixtefen.sdk.android.utils.UriUtils

import kotlinx.coroutines.withContext

/**
 * A fresh ShareImagePreparer is created on every call.
 */
suspend fun ShareImageContent.getImageUri(
    outputFileName: String
): Uri? = ShareImagePreparer().prepare(this, outputFileName)

/**
 * Compress an image into an byte array.
 * - Returns the raw image data if no compression required
 * - Returns null if the source image is invalid.
 */
suspend fun ShareImageContent.toBytes(
    maxSize: Int = -1
): ByteArray? {
    // Byte content skips decoding, so its result follows ByteArray.compress: it may be the same
    // array, an empty one, or null.
    if (this is ShareImageBytesContent) return imageData.compress(maxSize)
    // A decode that returns null and an unknown subtype both end in the null return.
    val bitmap = when (this) {
        is ShareImageFileContent -> decodeBitmap()
        is ShareImageResourceContent -> decodeImageBitmap()
        else -> null
    } ?: return null
    return bitmap.compress(maxSize)
}

/**
 * maxSize is compared with the array length. A value of 0 yields an empty array. The default of
 * -1, or any limit at or above the length, returns this array unchanged. For example, a limit of
 * 50000 with 80000 bytes decodes the data and recompresses it.
 */
private suspend fun ByteArray.compress(maxSize: Int = -1): ByteArray? {
    if (maxSize == 0) return byteArrayOf()
    if (maxSize < 0 || maxSize >= size) return this

    val bitmap = toBitmap() ?: return null
    // The bitmap is decoded here and never returned, so the finally block recycles it whether
    // compression succeeds or throws.
    return try {
        bitmap.compress(maxSize)
    } finally {
        if (bitmap.isRecycled.not()) {
            bitmap.recycle()
        }
    }
}

suspend fun ShareImageResourceContent.decodeImageBitmap(): Bitmap? =
    withContext(MSDKDispatchers.IO) {
        MSDK.application.resources.decodeBitmap(imageRes)
    }

/**
 * A non-null fileUri takes priority over filePath, and an empty path gives null. Only
 * OutOfMemoryError is caught and turned into null; other exceptions propagate to the caller.
 */
private suspend fun ShareImageFileContent.decodeBitmap(): Bitmap? =
    withContext(MSDKDispatchers.IO) {
        try {
            val uri = fileUri
            if (uri != null) {
                UriUtils.imageUriToBitmap(uri)
            } else {
                filePath.takeIf { it.isNotEmpty() }?.let { BitmapFactory.decodeFile(it) }
            }
        } catch (e: OutOfMemoryError) {
            null
        }
    }
