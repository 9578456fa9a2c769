package com.ixtefen.sdk.android.permission

import androidx.annotation.StringRes

/**
 * Permissions to ask for together; [rationaleRes], when not 0, is the message shown before asking
 * again for a permission the user denied.
 */
class PermissionRequest(vararg val permissions: String, @StringRes val rationaleRes: Int = 0)

/**
 * The user's answer for one permission.
 */
data class PermissionResult(val permission: String, val isGranted: Boolean)
