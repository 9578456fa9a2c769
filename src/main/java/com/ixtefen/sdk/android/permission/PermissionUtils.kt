/*
 * Checks, without asking the user, whether the app already holds the external storage read or
 * write permission, by comparing ContextCompat.checkSelfPermission with PERMISSION_GRANTED.
 */
package com.ixtefen.sdk.android.permission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object PermissionUtils {

    fun checkWriteExternalStoragePermission(context: Context): Boolean =
        isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun checkReadExternalStoragePermission(context: Context): Boolean =
        isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)

    private fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
