/*
 * Reads whether the running app carries the manifest's debuggable flag, and compares
 * Build.VERSION.SDK_INT with release codes, each check read anew on every call. For example, SDK
 * 32 answers true up to isAndroid12orAbove and false from isAndroid13orAbove on.
 */
package com.ixtefen.sdk.android

import android.content.pm.ApplicationInfo
import android.os.Build

/**
 * Facts about the build of the app and the Android version it runs on.
 */
object BuildEnv {

    @JvmStatic
    fun isDebuggable(): Boolean =
        (MSDK.application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    object Version {
        @JvmStatic
        fun isAndroid6orAbove(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

        @JvmStatic
        fun isAndroid7orAbove(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

        @JvmStatic
        fun isAndroid10orAbove(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

        @JvmStatic
        fun isAndroid11orAbove(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

        @JvmStatic
        fun isAndroid12orAbove(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

        @JvmStatic
        fun isAndroid13orAbove(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

        /**
         * A Kotlin property named isX gets a JVM getter isX(), which would clash with the function
         * above, so the getter is given its own name.
         */
        val isAndroid13orAbove: Boolean
            @JvmName("getIsAndroid13orAbove") get() = isAndroid13orAbove()

        @JvmStatic
        fun isAndroid15orAbove(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
    }
}
