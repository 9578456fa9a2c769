package com.ixtefen.sdk.android.image

import android.graphics.Bitmap
import android.util.LruCache

/**
 * Bitmaps in memory, up to an eighth of the VM's heap, least recently used dropped first.
 */
class ImageMemoryCache : ImageCache {

    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    override suspend fun put(key: String, bitmap: Bitmap) {
        cache.put(key, bitmap)
    }

    override suspend fun get(key: String): Bitmap? = cache.get(key)

    override suspend fun remove(key: String): Boolean = cache.remove(key) != null
}
