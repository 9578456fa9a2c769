/*
 * Holds the process-wide SDK configuration and Application reference, and forwards every other
 * public call to a helper. Device IDs go to DeviceIdManager, install checks to AppManager and
 * channel source to MetaDataProvider; exit and update checks go to the first loaded
 * AppActionComponent. Configs set through setConfigs are announced with an event, and if none were
 * set, getConfigs builds and keeps a default set on first read.
 */
package com.ixtefen.sdk.android

import android.app.Activity
import android.app.Application
import com.ixtefen.sdk.android.app.AppManager
import com.ixtefen.sdk.android.component.AppActionComponent
import com.ixtefen.sdk.android.component.CheckAppUpdateCallback
import com.ixtefen.sdk.android.component.CheckAppUpdateParams
import com.ixtefen.sdk.android.component.ComponentLoader
import com.ixtefen.sdk.android.component.ExitAppCallback
import com.ixtefen.sdk.android.deviceId.DeviceIdManager
import com.ixtefen.sdk.android.utils.EventBus
import com.ixtefen.sdk.android.utils.Events
import com.ixtefen.sdk.android.utils.MetaDataProvider

/**
 * MSDK
 *
 * MSDK is the primary class to control all MSDK SDK public methods.
 */
object MSDK {

    /**
     * Volatile so that a configs object assigned on one thread is seen by readers on other
     * threads; it stays unset until setConfigs or the first getConfigs call.
     */
    @Volatile
    internal lateinit var configs: MSDKConfigs

    /**
     * Only code in this module can assign it; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var application: Application
        internal set

    /**
     * Get SDK Version
     *
     * @return SDK version name
     */
    @JvmStatic
    val versionName: String
        get() = "5.17.0"

    /**
     * Set MSDK configs for SDK to run against
     *
     */
    @JvmStatic
    fun setConfigs(configs: MSDKConfigs) {
        MSDK.configs = configs
        // notify listeners that the configs changed
        EventBus.sendEvent(Events.CONFIG_CHANGED)
    }

    /**
     * Get configurable properties of SDK
     */
    @JvmStatic
    fun getConfigs(): MSDKConfigs {
        // On the first read with nothing set, this builds an all-default MSDKConfigs and stores
        // it, so later reads return that same object until setConfigs replaces it.
        if (!this::configs.isInitialized) {
            configs = MSDKConfigs.Builder().build()
        }
        return configs
    }

    /**
     * Legacy device ID, superseded by [getGOPDeviceID].
     */
    @Deprecated("use getGOPDeviceID instead", ReplaceWith("getGOPDeviceID"))
    @JvmStatic
    fun getDeviceID(): Long = DeviceIdManager.getLegacyDeviceId()

    /**
     * The ID arrives through the callback rather than as a return value, unlike the deprecated
     * getDeviceID.
     */
    @JvmStatic
    fun getGOPDeviceID(callback: Callback<String>) {
        DeviceIdManager.getDeviceId(callback)
    }

    /**
     * Check if the specified app(Facebook/Google) is installed on phone.
     *
     * @param platformType platform app type
     */
    @JvmStatic
    fun isPlatformAppInstalled(platformType: Int): Boolean = AppManager.isInstalled(platformType)

    @JvmStatic
    fun getChannelSource(): Int = MetaDataProvider.getChannelSource()

    /**
     * Exit the game if required.
     */
    @JvmStatic
    fun exitApp(activity: Activity, callback: ExitAppCallback) {
        val appActionComponent = ComponentLoader.getComponents(AppActionComponent::class).firstOrNull()
        // With no AppActionComponent loaded, the callback is still invoked here, with false, so
        // the caller gets an answer.
        appActionComponent?.exitApp(activity, callback) ?: callback.exitApp(false)
    }

    /**
     * Check if the game has an upgrade available.
     *
     * @param activity must not be null.
     */
    @JvmStatic
    @JvmOverloads
    fun checkAppUpdate(
        activity: Activity,
        params: CheckAppUpdateParams = CheckAppUpdateParams(),
        callback: CheckAppUpdateCallback
    ): Boolean {
        // Returns false when no AppActionComponent is loaded, and in that case the callback is not
        // invoked here.
        return ComponentLoader.getComponents(AppActionComponent::class).firstOrNull()
            ?.checkAppUpdate(activity, params, callback) ?: false
    }

    enum class Environment(val value: Int) {
        PRODUCTION(0),
        TEST(1),
        DEV(2);

        companion object {
            @JvmStatic
            fun fromValue(value: Int): Environment {
                // Unknown values fall back to the environment in the current configs, e.g.
                // fromValue(5) returns configs.environment, which is PRODUCTION unless a different
                // environment was set.
                return Environment.values().firstOrNull {
                    it.value == value
                } ?: getConfigs().environment
            }
        }
    }

}
