/*
 * Gathers Context helpers for receiver registration, storage location, activity launching and
 * screen state. Every launch goes through one private runCatching wrapper. startActivitySafely
 * reduces its outcome to a Boolean, and startActivityWithResult maps it to the SDK Result with a
 * PlatformError. The browser and Play Store helpers build VIEW intents and go through that mapped
 * path.
 */
package com.ixtefen.sdk.android.exts

import android.app.Activity
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import android.os.Environment
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.model.PlatformError
import com.ixtefen.sdk.android.permission.PermissionUtils
import com.ixtefen.sdk.android.security.CryptoSharedPreferenceV2
import java.io.File

internal fun Context.registerReceiverCompat(
    receiver: BroadcastReceiver,
    filter: IntentFilter,
    export: Boolean = false,
) {
    // From Android 13 an export flag must be passed. The default export of false registers the
    // receiver as not exported.
    if (BuildEnv.Version.isAndroid13orAbove()) {
        registerReceiver(
            receiver,
            filter,
            if (export) Context.RECEIVER_EXPORTED else Context.RECEIVER_NOT_EXPORTED
        )
    } else {
        registerReceiver(receiver, filter)
    }
}

internal fun Context.getCryptoSharedPreferences(fileName: String): SharedPreferences {
    return CryptoSharedPreferenceV2.getInstance(this, fileName)
}

public fun Context.getMSDKCacheDir(): File {
    // External storage is used only when it is mounted and either storage permission is held. Then
    // the external files dir is tried, then the external cache dir, and any null result falls back
    // to cacheDir.
    val file = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED &&
        (PermissionUtils.checkWriteExternalStoragePermission(this) ||
                PermissionUtils.checkReadExternalStoragePermission(this))
    ) {
        getExternalFilesDir(null) ?: getExternalCacheDir()
    } else {
        filesDir
    }

    return file ?: cacheDir
}

public fun Context.startActivitySafely(intent: Intent): Boolean =
    startActivitySafelyWithResult(intent).isSuccess

private fun Context.startActivitySafelyWithResult(intent: Intent): kotlin.Result<Unit> {
    if (this !is Activity) {
        // Starting an activity from a non-Activity context needs a new-task flag. The flag is
        // added to the caller's own intent object.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    return runCatching {
        startActivity(intent)
    }
}

public fun Context.startActivityWithResult(intent: Intent): Result<String> =
    startActivitySafelyWithResult(intent).fold(
        onSuccess = { Result.SUCCESS },
        onFailure = {
            Result.Failure(PlatformError.CANNOT_START_ACTIVITY.withCauseMessage(it.localizedMessage))
        }
    )

public fun Context.openExternalBrowser(url: String, flags: Int? = null): Result<String> {
    // setFlags replaces any existing flags, so null means no flags. A non-Activity context still
    // gets FLAG_ACTIVITY_NEW_TASK added afterwards.
    val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)).setFlags(flags ?: 0)
    return startActivityWithResult(intent)
}

public fun Context.openPlayStore(packageName: String): Result<String> {
    val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=$packageName"))
    return startActivityWithResult(intent)
}

public fun Context.getNotificationManager(): NotificationManager? {
    return getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
}

public val Context.isLandscapeScreen: Boolean
    get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

public val Context.isNightMode: Boolean
    get() {
        // Masking keeps only the night bits, so both UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED
        // read as false.
        val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return currentNightMode == Configuration.UI_MODE_NIGHT_YES
    }
