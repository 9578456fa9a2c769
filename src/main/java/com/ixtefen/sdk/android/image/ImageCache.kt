package com.ixtefen.sdk.android.image

import android.graphics.Bitmap

/**
 * A store of bitmaps by key.
 */
interface ImageCache {
    suspend fun put(key: String, bitmap: Bitmap)

    suspend fun get(key: String): Bitmap?

    /**
     * True when the key was held.
     */
    suspend fun remove(key: String): Boolean
}
