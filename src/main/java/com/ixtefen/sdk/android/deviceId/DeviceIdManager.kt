/*
 * Provides two device ids: a numeric legacy id computed locally from device fingerprints, and a
 * string id issued by DeviceIdApi and cached as JSON in encrypted preferences under a
 * per-environment key. getDeviceId returns the cached id at once and, under deviceIdMutex, fills
 * an empty cache from the server. refreshDeviceId, under the same mutex, replaces the cached data
 * once its refresh time has passed. Both server paths do nothing when enableGOPDeviceId is off.
 */
package com.ixtefen.sdk.android.deviceId

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.deviceId.api.DeviceFingerprintData
import com.ixtefen.sdk.android.deviceId.api.DeviceIdApi
import com.ixtefen.sdk.android.deviceId.api.DeviceIdResponse
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.getCryptoSharedPreferences
import com.ixtefen.sdk.android.exts.getStorageNamePrefix
import com.ixtefen.sdk.android.exts.toJsonOrEmpty
import com.ixtefen.sdk.android.gson.GsonFactory
import com.ixtefen.sdk.android.privacy.PrivacyPolicyManager
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object DeviceIdManager {
    private const val DEVICE_ID_KEY = "deviceId"
    private const val DEVICE_ID_SANDBOX_KEY = "deviceId.sandbox"
    /**
     * Shared by getDeviceId and refreshDeviceId so that each cache read, network call and save
     * runs as one unit.
     */
    internal val deviceIdMutex = Mutex()

    /**
     * The legacy device id, derived from the Android id and the IMEI and
     * cached in the "SERVICE_PREF" storage.
     */
    fun getLegacyDeviceId(): Long {
        if (!PrivacyPolicyManager.isAgreed()) {
            // No longer collect the fingerprint if the user has not agreed with the
            // policy.
            return 0
        }
        val context: Context = MSDK.application
        val sp = context.getCryptoSharedPreferences("SERVICE_PREF")
        // -1 marks a missing entry, and only positive values count as a stored id.
        var deviceId = sp.getLong("DEVICE_ID", -1)
        if (deviceId > 0) {
            return deviceId
        }
        val androidId = DeviceFingerprint.getAndroidId(context)
        val imei = DeviceFingerprint.getImei(context)
        // Combines the hashes as 31 * a + b. An empty fingerprint gets a random UUID hash, so that
        // id is random, but the save below keeps it stable afterwards.
        deviceId = abs(
            31 * hashId(androidId) +
                hashId(imei)
        )
        sp.edit {
            putLong("DEVICE_ID", deviceId)
        }
        return deviceId
    }

    private fun getDeviceIdSp(): SharedPreferences {
        val context: Context = MSDK.application
        return context.getCryptoSharedPreferences("${MSDK.getStorageNamePrefix()}.SERVICE_PREF")
    }

    /**
     * Production and all other environments keep separate cache entries, so a sandbox id is never
     * read in production.
     */
    private val deviceIdKey: String
        get() = when (MSDK.getConfigs().environment) {
            MSDK.Environment.PRODUCTION -> DEVICE_ID_KEY
            else -> DEVICE_ID_SANDBOX_KEY
        }

    internal fun getCachedDeviceIdData(): DeviceIdResponse {
        val sp = getDeviceIdSp()
        // A missing key yields an empty string, which skips parsing and returns a default
        // DeviceIdResponse.
        val cache = sp.getString(deviceIdKey, "").orEmpty()
        var data = DeviceIdResponse()
        if (cache.isNotEmpty()) {
            // Unparsable cache falls back to an empty response
            try {
                data = GsonFactory.gson.fromJson(cache, DeviceIdResponse::class.java)
            } catch (e: Exception) {
            }
        }
        return data
    }

    internal fun saveDeviceIdData(deviceIdData: DeviceIdResponse) {
        getDeviceIdSp().edit {
            putString(deviceIdKey, GsonFactory.gson.toJsonOrEmpty(deviceIdData))
        }
    }

    fun getCachedDeviceId(): String {
        return getCachedDeviceIdData().deviceId
    }

    fun getDeviceId(callback: Callback<String> = Callback { }): String {
        if (!MSDK.getConfigs().enableGOPDeviceId) {
            callback.onResult(Result.Success(""))
            return ""
        }
        // Read before launching, so the return value is the cache at call time, possibly empty. A
        // newly generated id arrives only through the callback.
        val cachedId = getCachedDeviceId()
        GlobalScope.launch(Dispatchers.Main.immediate) {
            deviceIdMutex.withLock {
                // Re-read under the lock so that a caller that waited behind another's generation
                // sees the saved id and skips the network call.
                val cachedDeviceId = getCachedDeviceId()
                val result = if (cachedDeviceId.isNotEmpty()) {
                    Result.Success(cachedDeviceId)
                } else {
                    // The request runs on the IO dispatcher, and the callback then runs back on
                    // the main dispatcher the coroutine was launched with.
                    val result = withContext(MSDKDispatchers.IO) {
                        DeviceIdApi.generateDeviceId()
                    }
                    when (result) {
                        is Result.Success -> {
                            // Only a success is cached. A failure goes to the callback unchanged,
                            // and the next call tries again.
                            saveDeviceIdData(result.data)
                            Result.Success(result.data.deviceId)
                        }

                        is Result.Failure -> result
                    }
                }
                callback.onResult(result)
            }
        }
        return cachedId
    }

    /* Refreshes the cached device id once its next refresh time has passed. */
    fun refreshDeviceId() {
        if (!MSDK.getConfigs().enableGOPDeviceId) {
            return
        }
        GlobalScope.launch(MSDKDispatchers.IO) {
            deviceIdMutex.withLock {
                val cached = getCachedDeviceIdData()
                val nextRefreshTimeInSeconds = cached.nextRefreshTimeInSeconds
                val currentTimeStamp = System.currentTimeMillis()
                // Both sides are in seconds. For example, a nextRefreshTimeInSeconds of 1000 and a
                // current time of 999,500 ms (999 s) give 1000 > 999, so nothing is refreshed.
                if (nextRefreshTimeInSeconds > TimeUnit.MILLISECONDS.toSeconds(currentTimeStamp)) {
                    return@launch
                }
                val deviceId = cached.deviceId
                // With no cached id there is nothing to refresh. A failed refresh leaves the old
                // cache in place.
                if (deviceId.isNotEmpty()) {
                    val result = DeviceIdApi.refreshDeviceId(deviceId)
                    if (result is Result.Success) {
                        saveDeviceIdData(result.data)
                    }
                }
            }
        }
    }

    private fun hashId(id: String): Long {
        return if (id.isEmpty()) UUID.randomUUID().hashCode().toLong()
        else id.hash()
    }

    /**
     * Polynomial hash over the char codes, with wrapping Long arithmetic. For "ab" it is (seed *
     * 31 + 97) * 31 + 98.
     */
    private fun String.hash(): Long {
        var h = 1125899906842573L
        for (element in this) {
            h = 31 * h + element.code
        }
        return h
    }

    /**
     * Builds a new DeviceFingerprintData and serializes it as indented JSON on every read.
     */
    val fingerprints: String
        get() = GsonFactory.prettyGson.toJson(DeviceFingerprintData())
}
