/*
 * Gson body of device facts, each read once as the instance is built, so a new instance is needed
 * to pick up changed values.
 */
package com.ixtefen.sdk.android.deviceId.api

import android.os.Build
import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.deviceId.DeviceFingerprint

/**
 * The device's fingerprint, collected when made.
 */
class DeviceFingerprintData {
    @SerializedName("android_id")
    val androidId: String = DeviceFingerprint.getAndroidId(MSDK.application)

    /**
     * orEmpty turns a null Build field into "".
     */
    @SerializedName("brand")
    val brand: String = Build.BRAND.orEmpty()

    @SerializedName("model")
    val model: String = Build.MODEL.orEmpty()

    @SerializedName("os_version")
    val osVersion: String = Build.VERSION.RELEASE.orEmpty()

    @SerializedName("package_name")
    val packageName: String = MSDK.application.packageName
}
