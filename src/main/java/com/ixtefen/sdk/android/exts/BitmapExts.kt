/*
 * Converts between bitmaps, encoded bytes and drawables. The suspending encode and decode helpers
 * move their work onto MSDKDispatchers.IO. The plain decoders return null on OutOfMemoryError
 * instead of throwing. The size-capped compress uses toBytes when the limit is negative and
 * otherwise re-encodes as JPEG at falling quality. The drawable builders take their resources from
 * MSDK.application, so it must be available before they are called.
 */
package com.ixtefen.sdk.android.exts

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.withContext

public suspend fun Bitmap?.toBytes(): ByteArray? {
    // A null receiver returns null without switching dispatcher. Otherwise the whole bitmap is
    // encoded as lossless PNG, which ignores the quality value of 100.
    val bitmap = this ?: return null
    return withContext(MSDKDispatchers.IO) {
        ByteArrayOutputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            it.toByteArray()
        }
    }
}

public suspend fun ByteArray.toBitmap(): Bitmap? {
    // An empty array returns null before any dispatch, and bytes that fail to decode also give
    // null through decodeBitmap.
    if (isEmpty()) return null
    return withContext(MSDKDispatchers.IO) { decodeBitmap() }
}

public suspend fun ByteArray.getImageFileExtension(): String? {
    return withContext(MSDKDispatchers.IO) {
        val opts = BitmapFactory.Options()
        // Only the header is read, so no pixel memory is allocated. For unrecognised data
        // outMimeType stays null and falls to the else branch.
        opts.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(this@getImageFileExtension, 0, size, opts)
        when (opts.outMimeType) {
            "image/heic", "image/heif" -> "heic"
            "image/jpeg" -> "jpg"
            "image/webp" -> "webp"
            "image/bmp", "image/x-ms-bmp" -> "bmp"
            "image/gif" -> "gif"
            "image/png" -> "png"
            else -> null
        }
    }
}

public fun ByteArray.decodeBitmap(): Bitmap? =
    try {
        BitmapFactory.decodeByteArray(this, 0, size)
    } catch (ignore: OutOfMemoryError) {
        null
    }

public fun Resources.decodeBitmap(@DrawableRes imageRes: Int): Bitmap? =
    try {
        BitmapFactory.decodeResource(this, imageRes)
    } catch (ignore: OutOfMemoryError) {
        null
    }

public fun Bitmap?.toDrawable(): Drawable? {
    if (this == null) return null
    return BitmapDrawable(MSDK.application.resources, this)
}

public fun Bitmap.toRoundedCorner(radius: Float): Drawable =
    RoundedBitmapDrawableFactory.create(MSDK.application.resources, this).apply {
        this.cornerRadius = radius
    }

public fun Bitmap.toCircular(): Drawable =
    RoundedBitmapDrawableFactory.create(MSDK.application.resources, this).apply {
        this.isCircular = true
    }

/**
 * The finally block recycles the bitmap even when block throws, so neither the result nor the
 * caller may use the bitmap afterwards.
 */
public inline fun <R> Bitmap.use(block: (Bitmap) -> R): R {
    return try {
        block(this)
    } finally {
        if (!isRecycled) recycle()
    }
}

public suspend fun Bitmap.compress(maxSize: Int): ByteArray? {
    // A limit of zero gives an empty array, and a negative limit means no cap and returns the full
    // PNG bytes.
    if (maxSize == 0) return ByteArray(0)
    if (maxSize < 0) return toBytes()
    return try {
        withContext(MSDKDispatchers.IO) {
            ByteArrayOutputStream().use {
                // Lower the JPEG quality step by step until the output fits into maxSize
                var quality = 90
                do {
                    it.reset()
                    compress(Bitmap.CompressFormat.JPEG, quality, it)
                    quality -= 10
                } while (it.size() > maxSize && quality > 10)
                it.toByteArray()
            }
        }
    } catch (e: Exception) {
        null
    }
}
