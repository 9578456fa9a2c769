/*
 * Plain-text TextFile: the file's UTF-8 content as is, read and written on the IO dispatcher.
 */
package com.ixtefen.sdk.android.security

import com.ixtefen.sdk.android.executor.MSDKDispatchers
import java.io.File
import kotlinx.coroutines.withContext

internal class NormalTextFile(private val file: File) : TextFile {

    override fun exists(): Boolean = file.exists()

    override fun delete(): Boolean = file.delete()

    /**
     * "" when the file is missing or cannot be read.
     */
    override suspend fun readTextAsync(): String = withContext(MSDKDispatchers.IO) {
        runCatching { file.readText() }.getOrDefault("")
    }

    override suspend fun writeTextAsync(text: String, overwrite: Boolean): Boolean = withContext(MSDKDispatchers.IO) {
        runCatching {
            file.parentFile?.mkdirs()
            if (overwrite) file.writeText(text) else file.appendText(text)
        }.isSuccess
    }
}
