package com.ixtefen.sdk.android.deviceId

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.telephony.TelephonyManager

/**
 * Values that tell this device apart; "" when one is unavailable.
 */
object DeviceFingerprint {

    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

    /**
     * Apps other than system ones may not read the IMEI: a SecurityException gives "".
     */
    @SuppressLint("HardwareIds", "MissingPermission")
    fun getImei(context: Context): String =
        try {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.imei.orEmpty()
        } catch (e: SecurityException) {
            ""
        }
}
