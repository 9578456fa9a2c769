/*
 * Answers four questions about a Uri by looking at its scheme. File uris are read straight from
 * their path on disk, and content uris through a one-column content resolver query; other schemes
 * mostly give null. Every content lookup goes through query, which returns the first row's value
 * as text and turns any thrown exception into null.
 */
package com.ixtefen.sdk.android.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.ixtefen.sdk.android.model.FileType
import java.io.File

/**
 * Reads a file uri's path, name, size and mime type, from the file itself or the content
 * resolver; null when the uri does not tell.
 */
class FileUriParser(private val context: Context) {

    /**
     * A content uri's path comes from the DATA column; when the provider leaves that column out,
     * query gives null.
     */
    fun getFilePath(uri: Uri, fileType: FileType): String? =
        when (uri.scheme) {
            ContentResolver.SCHEME_FILE -> uri.path
            ContentResolver.SCHEME_CONTENT -> query(uri, MediaStore.MediaColumns.DATA)
            else -> null
        }

    fun getFileName(uri: Uri, fileType: FileType): String? =
        when (uri.scheme) {
            ContentResolver.SCHEME_CONTENT -> query(uri, OpenableColumns.DISPLAY_NAME)
            else -> uri.lastPathSegment
        }

    fun getFileSize(uri: Uri, fileType: FileType): Long? =
        when (uri.scheme) {
            // A missing file gives null here, not the 0 that File.length would report.
            ContentResolver.SCHEME_FILE -> uri.path?.let { File(it) }?.takeIf { it.exists() }?.length()
            // SIZE comes back as text, so a missing or non-numeric value gives null.
            ContentResolver.SCHEME_CONTENT -> query(uri, OpenableColumns.SIZE)?.toLongOrNull()
            else -> null
        }

    /**
     * The resolver's type wins; otherwise the type is guessed from the extension in the uri
     * string, lower-cased so "IMG.JPG" is looked up as "jpg".
     */
    fun getMimeType(uri: Uri, fileType: FileType): String? =
        context.contentResolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(uri.toString()).lowercase()
            )

    private fun query(uri: Uri, column: String): String? =
        runCatching {
            // use closes the cursor even when reading throws; a null cursor gives null.
            context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(column)
                // getColumnIndex gives -1 for an absent column, and moveToFirst is false for an
                // empty result.
                if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
            }
        }.getOrNull()
}
