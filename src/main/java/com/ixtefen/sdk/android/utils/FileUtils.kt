/*
 * Writes text, bytes, bitmaps and raw resources to files off the main thread, reads text back, and
 * builds file URIs and MIME types. Every save goes through saveToFileAsync: it creates the
 * directory, switches to the IO dispatcher and runs a writer block. In overwrite mode the block
 * writes a hidden temporary file, which then replaces the target, so readers never see a
 * half-written target. Failures come back as false, an empty string or null rather than as
 * exceptions.
 */
package com.ixtefen.sdk.android.utils

import android.graphics.Bitmap
import android.net.Uri
import android.util.Size
import android.util.TypedValue
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.getMSDKCacheDir
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.withContext

object FileUtils {
    private const val COPY_BUFFER_SIZE = 64 * 1024

    /**
     * Returns null when the file does not exist or Uri.fromFile throws.
     */
    fun toUri(file: File): Uri? {
        if (!file.exists()) {
            return null
        }
        return runCatching { Uri.fromFile(file) }.getOrNull()
    }

    fun getSharedFileUri(filePath: String?): Uri? {
        if (filePath.isNullOrEmpty()) return null
        return getSharedFileUri(File(filePath))
    }

    /**
     * The authority is the app's package name plus ".msdk.fileprovider". Null is returned for a
     * missing file or when FileProvider rejects the file.
     */
    fun getSharedFileUri(file: File): Uri? {
        if (!file.exists()) {
            return null
        }
        val app = MSDK.application
        return runCatching {
            FileProvider.getUriForFile(
                app,
                "${app.packageName}.msdk.fileprovider",
                file,
            )
        }.getOrNull()
    }

    /**
     * The block returns whether it wrote successfully. With overwrite false it writes straight
     * into the target, so a failure can leave that file partly written.
     */
    private suspend fun saveToFileAsync(
        dirPath: String,
        fileName: String,
        overwrite: Boolean = true,
        block: (File) -> Boolean
    ): Boolean {
        val dir = File(dirPath)
        // This runs on the caller's dispatcher, before the switch to IO.
        if (!dir.exists() && !dir.mkdirs()) {
            return false
        }
        return withContext(MSDKDispatchers.IO) {
            if (!overwrite) {
                val target = File(dir, fileName)
                return@withContext runCatching { block(target) }.getOrDefault(false)
            }

            // Write to a hidden temp file first, then move it over the target.
            val tempFile = File(dir, ".${fileName}.${UUID.randomUUID()}.tmp")
            try {
                if (block(tempFile) && replaceFile(tempFile, File(dir, fileName))) {
                    return@withContext true
                }
            } catch (_: Exception) {
                // Failures are reported as false.
            } finally {
                // After a successful rename the temp file is gone, so this only removes leftovers
                // from failures.
                if (tempFile.exists()) tempFile.delete()
            }
            return@withContext false
        }
    }

    /**
     * If the first rename fails, the existing target is deleted and the rename is tried once more.
     * A failed second rename leaves no target at all.
     */
    private fun replaceFile(tempFile: File, targetFile: File): Boolean {
        if (tempFile.renameTo(targetFile)) return true
        if (targetFile.exists() && !targetFile.delete()) return false
        return tempFile.renameTo(targetFile)
    }

    suspend fun saveTextToFileAsync(
        data: String,
        dirPath: String,
        fileName: String,
        overwrite: Boolean = true,
    ): Boolean {
        // With overwrite false the block appends, so repeated calls add to the existing file.
        return saveToFileAsync(dirPath, fileName, overwrite) { outFile ->
            if (overwrite) {
                outFile.writeText(data)
            } else {
                outFile.appendText(data)
            }
            true
        }
    }

    /**
     * A missing file, an unreadable file and an empty file all give "".
     */
    suspend fun loadTextFromFileAsync(file: File): String {
        if (!file.exists()) {
            return ""
        }
        return withContext(MSDKDispatchers.IO) {
            return@withContext try {
                file.readText()
            } catch (_: IOException) {
                ""
            }
        }
    }

    /**
     * The bitmap is written as PNG; the quality value 100 does not affect lossless PNG. The save
     * fails if compress returns false.
     */
    suspend fun saveBitmapToFileAsync(
        bitmap: Bitmap?,
        fileName: String,
        dirPath: String = MSDK.application.getMSDKCacheDir().absolutePath,
    ): String {
        if (bitmap == null) return ""
        val success = saveToFileAsync(dirPath, fileName) { targetFile ->
            FileOutputStream(targetFile).use { output ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output).also {
                    output.flush()
                }
            }
        }
        // On success the path is "dirPath/fileName", joined as text, so a dirPath ending in a
        // separator gives a doubled one.
        return if (success) "$dirPath${File.separator}$fileName" else ""
    }

    suspend fun saveBytesToFileAsync(
        data: ByteArray,
        fileName: String,
        dirPath: String = MSDK.application.getMSDKCacheDir().absolutePath,
    ): String {
        // An empty array counts as failure and writes nothing.
        if (data.isEmpty()) return ""
        val success = saveToFileAsync(dirPath, fileName) { targetFile ->
            FileOutputStream(targetFile).use { output ->
                output.write(data)
                output.flush()
            }
            true
        }
        return if (success) "$dirPath${File.separator}$fileName" else ""
    }

    suspend fun saveRawToFileAsync(
        rawRes: Int,
        fileName: String,
        dirPath: String = MSDK.application.getMSDKCacheDir().absolutePath,
    ): String {
        // A resource id of 0 is treated as no resource.
        if (rawRes == 0) return ""
        val success = saveToFileAsync(dirPath, fileName) { targetFile ->
            FileOutputStream(targetFile).use { output ->
                MSDK.application.resources.openRawResource(rawRes).use { input ->
                    input.copyTo(output, COPY_BUFFER_SIZE)
                }
                output.flush()
            }
            true
        }
        return if (success) "$dirPath${File.separator}$fileName" else ""
    }

    /**
     * For a resolved value whose string ends in "clip.mp4", this gives "mp4". No dot, or any
     * lookup error, gives null.
     */
    fun getRawResourceFileExtension(rawRes: Int): String? {
        if (rawRes == 0) return null
        return runCatching {
            val typedValue = TypedValue()
            MSDK.application.resources.getValue(rawRes, typedValue, true)
            typedValue.string
                ?.toString()
                ?.substringAfterLast('.', "")
                ?.takeIf { it.isNotEmpty() }
        }.getOrNull()
    }

    fun getMimeType(fileName: String?): String? {
        // "photo.jpg" gives "jpg". A name without a dot gives "", so the result is null.
        val extension = fileName?.substringAfterLast(".", "")
        if (extension.isNullOrEmpty()) return null
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }

    suspend fun createVideoThumbnail(videoPath: String, size: Int): Bitmap? {
        val imageUri = Uri.parse(videoPath)
        // The path is parsed as a URI, and the thumbnail is requested as a size-by-size square.
        return UriUtils.videoUriToBitmap(imageUri, Size(size, size))
    }
}
