package com.ixtefen.sdk.android.utils

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Bundle
import com.ixtefen.sdk.android.MSDK

object PackageManagerUtils {

    /**
     * The meta-data of the app's manifest; empty when there is none.
     */
    @Suppress("DEPRECATION")
    fun getMetaDataBundle(): Bundle {
        val application = MSDK.application
        return application.packageManager
            .getApplicationInfo(application.packageName, PackageManager.GET_META_DATA)
            .metaData ?: Bundle()
    }

    /**
     * Whether some activity can handle the intent.
     */
    fun isIntentValid(intent: Intent): Boolean = queryIntentActivities(intent, 0).isNotEmpty()

    @Suppress("DEPRECATION")
    fun queryIntentActivities(intent: Intent, flags: Int): List<ResolveInfo> =
        MSDK.application.packageManager.queryIntentActivities(intent, flags)
}
