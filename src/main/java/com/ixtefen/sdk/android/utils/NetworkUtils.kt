/*
 * Reports whether the active network declares internet capability, read through the connectivity
 * service of the SDK's application.
 */
package com.ixtefen.sdk.android.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.ixtefen.sdk.android.MSDK

object NetworkUtils {

    fun isNetworkConnected(): Boolean {
        val manager = MSDK.application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, counts as not connected.
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
