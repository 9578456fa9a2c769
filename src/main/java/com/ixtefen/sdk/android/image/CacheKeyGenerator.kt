/*
 * Builds image cache keys that change when the source changes. generateKey takes a source-specific
 * key from buildKey, adds the target size, then hashes and shortens the result in normalizeKey.
 * Network URLs get a day counter. File URIs get their length and modification time, read on the IO
 * dispatcher. Content URIs get size and modification time from buildContentKey, which tries a
 * series of provider queries. The object holds no mutable state beyond the fixed TTL.
 */
package com.ixtefen.sdk.android.image

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Size
import android.webkit.URLUtil
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.toSha256
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.withContext

/**
 * Generates stable cache keys for different image sources
 * 
 * Key format varies by source type:
 * - Network URLs: uri# + daily bucket
 * - Content/File URIs: uri# + file metadata(size + last modified time)
 */
internal object CacheKeyGenerator {
    /** Network cache TTL in milliseconds (24 hours) */
    private val networkCacheTtlMillis = TimeUnit.DAYS.toMillis(1)

    /**
     * Generates a stable cache key
     */
    suspend fun generateKey(uri: Uri, targetSize: Size?): String {
        // The raw key is built before the size suffix is added, so the same source at different
        // target sizes gives different keys.
        val key = buildKey(uri)

        // A null targetSize renders as "nullxnull", so a key k becomes "k#nullxnull", while a 200
        // by 100 size gives "k#200x100".
        return normalizeKey("$key#${targetSize?.width}x${targetSize?.height}")
    }

    private suspend fun buildKey(uri: Uri): String {
        val uriString = uri.toString()

        return when {
            // Network URLs - append daily bucket
            URLUtil.isNetworkUrl(uriString) -> {
                // Integer division by the one-day TTL gives a counter that rises every 86,400,000
                // ms since the epoch. For example, 172,800,000 ms gives bucket 2, so network keys
                // roll over daily.
                val dailyBucket = System.currentTimeMillis() / networkCacheTtlMillis
                "$uriString#$dailyBucket"
            }

            // File URIs - append file metadata(size + last modified time)
            uri.scheme.equals(ContentResolver.SCHEME_FILE, ignoreCase = true) -> {
                val path = uri.path
                // Without a path there is no file to inspect, so the bare URI string is the key.
                if (path.isNullOrEmpty()) {
                    uriString
                } else {
                    // Reading the file length and modification time touches the disk, so this runs
                    // on the IO dispatcher. A missing file yields 0 for both values.
                    withContext(MSDKDispatchers.IO) {
                        val file = File(path)
                        "${uriString}#${file.length()}#${file.lastModified()}"
                    }
                }
            }

            // Content URIs - append metadata(size + last modified time)
            uri.scheme.equals(ContentResolver.SCHEME_CONTENT, ignoreCase = true) -> {
                withContext(MSDKDispatchers.IO) {
                    buildContentKey(uri, uriString)
                }
            }

            else -> uriString
        }
    }

    /**
     * Builds cache key for content URIs by reading file metadata
     * (size and last modified time) to detect file changes
     */
    fun buildContentKey(
        uri: Uri,
        uriString: String
    ): String {
        val app = MSDK.application
        // Zero in both values means the metadata is still unknown, and that condition triggers
        // each fallback below.
        var size = 0L
        var modifiedMs = 0L

        // Try to read metadata
        try {
            // Any failure, such as a provider lacking a column that getColumnIndexOrThrow
            // requires, is swallowed and leaves the zeros in place.
            val projection = arrayOf(MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED)
            app.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE))
                    // DATE_MODIFIED is in seconds, so it is multiplied by 1000 to give
                    // milliseconds.
                    modifiedMs =
                        cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)) * 1000
                }
            }
        } catch (_: Throwable) {
        }

        // Fallback: try OpenableColumns size and document last modified time
        if (size == 0L && modifiedMs == 0L) {
            // This runs only when the MediaStore query gave nothing. COLUMN_LAST_MODIFIED is
            // already in milliseconds, so it is used without scaling.
            try {
                val projection = arrayOf(OpenableColumns.SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED)
                app.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        size = cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE))
                        modifiedMs =
                            cursor.getLong(cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_LAST_MODIFIED))
                    }
                }
            } catch (_: Throwable) {
            }
        }

        // Last resort: get file descriptor length
        if (size == 0L && modifiedMs == 0L) {
            try {
                // Only the size is available here, so modifiedMs stays 0 and the key has the form
                // uri#size#0.
                app.contentResolver.openAssetFileDescriptor(uri, "r")?.use { afd ->
                    size = afd.length
                }
            } catch (_: Throwable) {
            }
        }

        // If every step fails, the key ends in #0#0, so it then depends only on the URI string.
        return "$uriString#$size#$modifiedMs"
    }

    /**
     * Normalizes cache key: SHA-256 → Base64 → filter → truncate → lowercase
     */
    private fun normalizeKey(
        raw: String
    ): String {
        val bytes = raw.toSha256()
        // URL_SAFE uses - and _ in place of + and /, and NO_WRAP leaves out line breaks. The
        // filter below then drops the padding and every other character outside its set.
        val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP or Base64.URL_SAFE)
        val filtered = base64.replace("[^a-z0-9_-]".toRegex(), "")
        // The key is capped at 120 characters and lowercased with Locale.ROOT, so the result does
        // not depend on the device locale.
        return (if (filtered.length > 120) filtered.substring(0, 120) else filtered)
            .lowercase(Locale.ROOT)
    }
}
