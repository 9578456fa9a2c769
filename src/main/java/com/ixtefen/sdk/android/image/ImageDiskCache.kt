/*
 * Keeps bitmaps on disk as encoded bytes in a DiskLruCache with one value per entry, opened on
 * first use so the directory is created lazily. Every read and write runs on the IO dispatcher
 * inside suspend functions.
 */
package com.ixtefen.sdk.android.image

import android.graphics.Bitmap
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.toBitmap
import com.ixtefen.sdk.android.exts.toBytes
import com.ixtefen.sdk.android.exts.MSDKCacheDir
import com.ixtefen.sdk.android.log.Logger
import com.jakewharton.disklrucache.DiskLruCache
import java.io.File
import kotlinx.coroutines.withContext

class ImageDiskCache(cacheDir: File) : ImageCache {

    constructor(cacheDirName: String = "cache_images") : this(
        File(MSDK.application.MSDKCacheDir, cacheDirName)
    )

    /**
     * 50,000,000 bytes; past this the cache evicts the least recently used entries.
     */
    private val maxDiskCacheSize: Long = 50 * 1000 * 1000 // 50MB

    private val diskCacheVersion: Int = 1

    private val diskLruCache: DiskLruCache by lazy {
        // A failed mkdirs is only logged, and open still runs.
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            Logger.w("can't make dirs in ${cacheDir.absolutePath}", false)
        }
        DiskLruCache.open(cacheDir, diskCacheVersion, 1, maxDiskCacheSize)
    }

    override suspend fun put(key: String, bitmap: Bitmap) {
        withContext(MSDKDispatchers.IO) {
            val bytes = bitmap.toBytes() ?: return@withContext
            // A null editor means the key is already being edited, so the write is skipped.
            val editor = diskLruCache.edit(key) ?: return@withContext
            try {
                editor.newOutputStream(0).use { output -> output.write(bytes) }
                editor.commit()
                diskLruCache.flush()
            } catch (e: Exception) {
                // Aborting discards the partial write, so the key keeps its earlier value.
                editor.abort()
            }
        }
    }

    override suspend fun get(key: String): Bitmap? {
        return withContext(MSDKDispatchers.IO) {
            // A missing key gives null, and the snapshot is closed after reading.
            diskLruCache[key]?.use { snapShot ->
                snapShot.getInputStream(0).use { input ->
                    input.readBytes().toBitmap()
                }
            }
        }
    }

    override suspend fun remove(key: String): Boolean {
        // Any failure, including one while opening the cache, is reported as false.
        return try {
            withContext(MSDKDispatchers.IO) {
                diskLruCache.remove(key)
            }
        } catch (e: Exception) {
            false
        }
    }
}
