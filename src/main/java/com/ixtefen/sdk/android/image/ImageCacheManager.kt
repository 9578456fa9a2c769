/*
 * Caches decoded bitmaps under a key built from the URI and optional target size, so each size of
 * one image gets its own entry. Lookups try the memory tier, then the disk tier, then decode
 * straight from the URI. A disk hit is copied into memory. Writes go to both tiers, except that
 * getOrPut keeps non-network images in memory only.
 */
package com.ixtefen.sdk.android.image

import android.graphics.Bitmap
import android.net.Uri
import android.util.Size
import android.webkit.URLUtil
import com.ixtefen.sdk.android.utils.UriUtils

internal object ImageCacheManager {
    private val memoryCache = ImageMemoryCache()
    private val diskCache = ImageDiskCache()

    private suspend fun generateKey(
        uri: Uri,
        targetSize: Size?,
    ): String = CacheKeyGenerator.generateKey(uri, targetSize)

    private suspend fun putIntoCache(
        key: String,
        bitmap: Bitmap,
    ) {
        memoryCache.put(key, bitmap)
        diskCache.put(key, bitmap)
    }

    suspend fun put(
        uri: Uri,
        targetSize: Size?,
        bitmap: Bitmap,
    ) {
        val key = generateKey(uri, targetSize)
        putIntoCache(key, bitmap)
    }

    private suspend fun getFromCache(key: String): Bitmap? =
        memoryCache.get(key) ?: diskCache.get(key)?.also {
            memoryCache.put(key, it)
        }

    private suspend fun get(
        key: String,
        uri: Uri,
        targetSize: Size?,
    ): Bitmap? =
        getFromCache(key) ?: UriUtils.imageUriToBitmap(
            uri,
            targetSize,
        )

    suspend fun get(
        uri: Uri,
        targetSize: Size?,
    ): Bitmap? {
        val key = generateKey(uri, targetSize)
        return get(key, uri, targetSize)
    }

    suspend fun getOrPut(
        uri: Uri,
        targetSize: Size?,
    ): Bitmap? {
        val key = generateKey(uri, targetSize)
        // Bitmaps found in a cache are stored again as well, not just newly decoded ones.
        return get(key, uri, targetSize)?.also {
            // Network images are also persisted to disk; local ones stay in memory only.
            if (URLUtil.isNetworkUrl(uri.toString())) {
                putIntoCache(key, it)
            } else {
                memoryCache.put(key, it)
            }
        }
    }

    suspend fun remove(
        uri: Uri,
        targetSize: Size?,
    ): Boolean {
        val key = generateKey(uri, targetSize)
        // Both removals run before the results are combined, so the disk entry is deleted even
        // when memory already held the key.
        val isInMemoryCache = memoryCache.remove(key)
        val isInDiskCache = diskCache.remove(key)
        return isInMemoryCache || isInDiskCache
    }
}
