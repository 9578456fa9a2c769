/*
 * Reports device facts for diagnostics and display: free RAM and free space on the data partition
 * as formatted strings, CPU count, heap limit, tablet screen size and camera presence. It also
 * copies text to the clipboard and reports the outcome in a toast. Every member reaches the system
 * through MSDK.application, so that must be set before use. The properties read fresh system state
 * on each access rather than caching it.
 */
package com.ixtefen.sdk.android.utils

import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.hardware.Camera
import android.os.Environment
import android.os.StatFs
import android.text.format.Formatter
import android.widget.Toast
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.R
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object DeviceUtils {

    /**
     * A new MemoryInfo is filled on every read, so the values are current and never shared between
     * callers.
     */
    private val memoryInfo: ActivityManager.MemoryInfo
        get() {
            val memoryInfo = ActivityManager.MemoryInfo()
            val activityManager = MSDK.application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            activityManager.getMemoryInfo(memoryInfo)
            return memoryInfo
        }

    private fun ActivityManager.MemoryInfo.getFreeMemory(): Long {
        return availMem
    }

    private fun ActivityManager.MemoryInfo.getFreeMemoryPercent(): Float {
        // Dividing by a Float keeps the fraction, since Long division would truncate it. For
        // example, 1 GiB available of 4 GiB total gives 25.0.
        return availMem / totalMem.toFloat() * 100
    }

    val freeMemoryDisplay: String
        get() {
            // One snapshot feeds both numbers so they agree. The percent is formatted with two
            // decimals in LocaleUtils.locale, giving for example 25.00%.
            val memory = memoryInfo
            return "${Formatter.formatShortFileSize(
                MSDK.application,
                memory.getFreeMemory()
            )} (${"%.2f".format(
                LocaleUtils.locale,
                memory.getFreeMemoryPercent()
            )}%)"
        }

    private val diskSpaceStat: StatFs
        get() {
            // Measures the internal data partition, not external storage.
            val path = Environment.getDataDirectory()
            return StatFs(path.path)
        }

    private fun StatFs.getFreeDiskSpace(): Long {
        // Counts only blocks available to the app, so 1000 free blocks of 4096 bytes gives
        // 4,096,000 bytes.
        return availableBlocksLong * blockSizeLong
    }

    private fun StatFs.getFreeDiskSpacePercent(): Float {
        return availableBlocksLong / blockCountLong.toFloat() * 100
    }

    val freeDiskSpaceDisplay: String
        get() {
            val stat = diskSpaceStat
            return "${Formatter.formatShortFileSize(
                MSDK.application,
                stat.getFreeDiskSpace()
            )} (${"%.2f".format(
                LocaleUtils.locale,
                stat.getFreeDiskSpacePercent()
            )}%)"
        }

    fun copyTextToClipboard(label: String, content: CharSequence) {
        val appContext = MSDK.application
        val clip = ClipData.newPlainText(label, content)
        val clipboard =
            appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // If setPrimaryClip throws, the error is caught and shown in the failure toast instead of
        // reaching the caller. A missing exception message becomes an empty string.
        val result = runCatching {
            clipboard.setPrimaryClip(clip)
        }
        val message = if (result.isSuccess) {
            appContext.getString(R.string.copy_to_clipboard)
        } else {
            appContext.getString(
                R.string.copy_to_clipboard_failed,
                result.exceptionOrNull()?.message ?: ""
            )
        }
        // Toasts must be shown on the main thread. Main.immediate runs inline when already there
        // and posts otherwise, so callers may use any thread.
        GlobalScope.launch(Dispatchers.Main.immediate) {
            Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show()
        }
    }

    fun isTablet(): Boolean {
        // The infix and binds tighter than >=, so the size bits are masked before comparing. Large
        // and extra-large screens count as tablets.
        return MSDK.application.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    fun getCpuCount(): Int {
        return Runtime.getRuntime().availableProcessors()
    }

    fun getMaxMemory(): Int {
        // Heap limit converted from bytes to kilobytes.
        return (Runtime.getRuntime().maxMemory() / 1024).toInt()
    }

    /**
     * Runs on MSDKDispatchers.IO because opening the camera blocks.
     */
    suspend fun isCameraAvailable(): Boolean = withContext(MSDKDispatchers.IO) {
        val camera = try {
            // Reading parameters after opening means a failure there also ends in null. Any
            // exception from opening or reading makes the result false.
            Camera.open()?.apply { runCatching { parameters }.onFailure { release() }.getOrThrow() }
        } catch (e: Exception) {
            null
        }
        camera?.release()
        camera != null
    }
}
