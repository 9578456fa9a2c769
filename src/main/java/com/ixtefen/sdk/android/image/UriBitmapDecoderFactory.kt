/*
 * create picks a decoder by file type and gives none for DEFAULT. ImageDecoder fetches the bytes
 * over HTTP or through the content resolver, reads the image bounds, then decodes with the
 * power-of-two sample that sampleSize picks. VideoFrameDecoder takes one frame and scales it to
 * the target. Both work on MSDKDispatchers.IO and give null instead of throwing: ImageDecoder does
 * so for any exception, and VideoFrameDecoder does so for a RuntimeException.
 */
package com.ixtefen.sdk.android.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Size
import android.webkit.URLUtil
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.http.HttpClientManager
import com.ixtefen.sdk.android.model.FileType
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Decoders that turn a uri into a bitmap no larger than needed for a target size.
 */
object UriBitmapDecoderFactory {

    interface Decoder {
        suspend fun toBitmap(uri: Uri, targetSize: Size?): Bitmap?
    }

    fun create(fileType: FileType): Decoder? =
        when (fileType) {
            FileType.IMAGE -> ImageDecoder
            FileType.VIDEO -> VideoFrameDecoder
            FileType.DEFAULT -> null
        }

    /**
     * Images from http(s) urls, content and file uris.
     */
    private object ImageDecoder : Decoder {
        override suspend fun toBitmap(uri: Uri, targetSize: Size?): Bitmap? = withContext(MSDKDispatchers.IO) {
            runCatching {
                // Only http and https urls go over the network. A response that isn't successful
                // gives a null body and so a null bitmap.
                val bytes = if (URLUtil.isNetworkUrl(uri.toString())) {
                    HttpClientManager.client.newCall(Request.Builder().url(uri.toString()).build()).execute()
                        .use { response -> response.takeIf { it.isSuccessful }?.body?.bytes() }
                } else {
                    MSDK.application.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                } ?: return@runCatching null
                // The bounds-only decode fills outWidth and outHeight without allocating pixels.
                // For bytes that aren't an image they stay -1, so sampleSize gives 1 and the full
                // decode returns null.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                val options = BitmapFactory.Options().apply { inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, targetSize) }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            }.getOrNull()
        }
    }

    /**
     * The first frame of a video.
     */
    private object VideoFrameDecoder : Decoder {
        override suspend fun toBitmap(uri: Uri, targetSize: Size?): Bitmap? = withContext(MSDKDispatchers.IO) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(MSDK.application, uri)
                val frame = retriever.frameAtTime ?: return@withContext null
                // The frame is stretched to the exact target size, so its aspect ratio is not
                // kept.
                if (targetSize == null || targetSize.width <= 0 || targetSize.height <= 0) frame
                else Bitmap.createScaledBitmap(frame, targetSize.width, targetSize.height, true)
            } catch (e: RuntimeException) {
                null
            } finally {
                retriever.release()
            }
        }
    }

    /**
     * The largest power of two that keeps both sides at least the target's.
     */
    private fun sampleSize(width: Int, height: Int, targetSize: Size?): Int {
        if (targetSize == null || targetSize.width <= 0 || targetSize.height <= 0) return 1
        var sample = 1
        // For example, a 4000x3000 image with a 500x400 target doubles the sample to 4, since 8
        // would give 500x375, which is under 400. It then decodes at 1000x750.
        while (width / (sample * 2) >= targetSize.width && height / (sample * 2) >= targetSize.height) {
            sample *= 2
        }
        return sample
    }
}
