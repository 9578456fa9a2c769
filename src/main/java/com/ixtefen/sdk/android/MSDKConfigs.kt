/*
 * Immutable SDK settings that are created only through the nested Builder, whose defaults fill
 * every field the caller leaves unset. newBuilder copies each value back into a fresh Builder, so
 * an existing config can be altered and rebuilt before being handed to MSDK.setConfigs. Two flags
 * stay unresolved until build: debug follows BuildEnv.isDebuggable(), and log hiding follows
 * whether the environment is PRODUCTION. GuestLoginConfigs is a separate mutable holder that is
 * stored by reference.
 */
package com.ixtefen.sdk.android

import com.ixtefen.sdk.android.MSDK.Environment
import java.util.concurrent.TimeUnit

/**
 * The constructor is private, so every instance passes through Builder.build and its fallback
 * rules.
 */
class MSDKConfigs private constructor(
    val enableDebug: Boolean,
    val overrideHost: String,
    val overrideOAuthHost: String,
    val appKey: String,
    val environment: Environment,
    val customStorageNamePrefix: String,
    val enablePermissionRationaleDialog: Boolean,
    val loadingIndicatorEnable: Boolean,
    val facebookGraphApiVersion: String,
    val inspectTokenInterval: Long,
    val refreshTokenInterval: Long,
    val guestLoginConfigs: GuestLoginConfigs,
    val hideSensitiveLog: Boolean,
    val extraUserAgent: Array<String>,
    val enableGOPDeviceId: Boolean
) {

    /**
     * The resolved values are copied, so enableDebug and hideSensitiveLog become explicit in the
     * new Builder. For example, a PRODUCTION config copied and then switched to TEST keeps
     * hideSensitiveLog true. The same GuestLoginConfigs instance is handed over, so mutating it
     * through the new builder's result also affects this config.
     */
    fun newBuilder(): Builder {
        return Builder()
            .setDebugEnable(enableDebug)
            .overrideHost(overrideHost)
            .overrideOAuthHost(overrideOAuthHost)
            .setAppKey(appKey)
            .setEnvironment(environment)
            .setStorageNamePrefix(customStorageNamePrefix)
            .setPermissionRationaleDialogEnable(enablePermissionRationaleDialog)
            .setLoadingIndicatorEnable(loadingIndicatorEnable)
            .setFacebookGraphApiVersion(facebookGraphApiVersion)
            .overrideInspectTokenInterval(inspectTokenInterval)
            .overrideRefreshTokenInterval(refreshTokenInterval)
            .setGuestLoginConfigs(guestLoginConfigs)
            .setHideSensitiveLog(hideSensitiveLog)
            .setExtraUserAgent(extraUserAgent)
            .setGOPDeviceIdEnable(enableGOPDeviceId)
    }

    /**
     * Every setter returns this for chaining, and build can be called repeatedly; each call
     * produces a new MSDKConfigs from the values held at that moment.
     */
    class Builder {
        /**
         * Null means the caller never set the flag, which lets build pick a derived default
         * instead of a fixed one.
         */
        private var enableDebug: Boolean? = null
        private var hideSensitiveLog: Boolean? = null

        /**
         * One hour is 3,600,000 ms and two days is 172,800,000 ms; these values are also used
         * whenever a non-positive override is given.
         */
        private val defaultInspectTokenInterval = TimeUnit.HOURS.toMillis(1)
        private val defaultRefreshTokenInterval = TimeUnit.DAYS.toMillis(2)
        private var overrideHost: String = ""
        private var overrideOAuthHost: String = ""
        private var customStorageNamePrefix = ""
        private var appKey = ""
        private var environment = Environment.PRODUCTION
        private var enablePermissionRationaleDialog = true
        private var loadingIndicatorEnable = true
        private var facebookGraphApiVersion = ""
        private var inspectTokenInterval = defaultInspectTokenInterval
        private var refreshTokenInterval = defaultRefreshTokenInterval
        private var guestLoginConfigs = GuestLoginConfigs()
        private var extraUserAgent = arrayOf<String>()
        private var enableGOPDeviceId = true

        fun setDebugEnable(enable: Boolean): Builder {
            enableDebug = enable
            return this
        }

        /**
         * override Garena's URL
         */
        fun overrideHost(host: String): Builder {
            overrideHost = host
            return this
        }

        /**
         * override Garena's OAuth URL
         */
        fun overrideOAuthHost(host: String): Builder {
            overrideOAuthHost = host
            return this
        }

        /**
         * Custom the preference name
         */
        fun setStorageNamePrefix(prefix: String): Builder {
            customStorageNamePrefix = prefix
            return this
        }

        /**
         * Set the app key of your game.
         */
        fun setAppKey(key: String): Builder {
            appKey = key
            return this
        }

        fun setEnvironment(environment: Environment): Builder {
            this.environment = environment
            return this
        }

        /**
         * Whether the SDK will display certain permission rationale dialog before launching the permission request
         */
        fun setPermissionRationaleDialogEnable(enable: Boolean): Builder {
            this.enablePermissionRationaleDialog = enable
            return this
        }

        fun setLoadingIndicatorEnable(enable: Boolean): Builder {
            this.loadingIndicatorEnable = enable
            return this
        }

        fun setFacebookGraphApiVersion(version: String): Builder {
            this.facebookGraphApiVersion = version
            return this
        }

        /**
         * The interval at which the SDK inspects the user's token,
         * a non-positive [interval] falls back to [defaultInspectTokenInterval]
         *
         * It is a [TimeUnit.MILLISECONDS] param
         */
        fun overrideInspectTokenInterval(interval: Long): Builder {
            // Zero and negative values reset the interval to the default rather than being
            // rejected, e.g. overrideInspectTokenInterval(0) stores 3,600,000.
            this.inspectTokenInterval = if (interval <= 0) {
                defaultInspectTokenInterval
            } else {
                interval
            }
            return this
        }

        /**
         * The interval at which the SDK refreshes the user's token,
         * a non-positive [interval] falls back to [defaultRefreshTokenInterval]
         *
         * It is a [TimeUnit.MILLISECONDS] param
         */
        fun overrideRefreshTokenInterval(interval: Long): Builder {
            // As with the inspect interval, a non-positive value resets to the default, e.g.
            // overrideRefreshTokenInterval(-1) stores 172,800,000.
            this.refreshTokenInterval = if (interval <= 0) {
                defaultRefreshTokenInterval
            } else {
                interval
            }
            return this
        }

        fun setGuestLoginConfigs(configs: GuestLoginConfigs): Builder {
            this.guestLoginConfigs = configs
            return this
        }

        fun setHideSensitiveLog(hide: Boolean): Builder {
            hideSensitiveLog = hide
            return this
        }

        /**
         * The given array is stored as is, without copying.
         */
        fun setExtraUserAgent(extraUserAgent: Array<String>): Builder {
            this.extraUserAgent = extraUserAgent
            return this
        }

        fun setGOPDeviceIdEnable(enable: Boolean): Builder {
            enableGOPDeviceId = enable
            return this
        }

        /**
         * The fallbacks are evaluated here using the values current at build time. Because of
         * this, setEnvironment(TEST) called in any order turns log hiding off unless
         * setHideSensitiveLog was also called. An unset debug flag takes BuildEnv.isDebuggable().
         */
        fun build(): MSDKConfigs =
            MSDKConfigs(
                enableDebug = enableDebug ?: BuildEnv.isDebuggable(),
                overrideHost = overrideHost,
                overrideOAuthHost = overrideOAuthHost,
                appKey = appKey,
                environment = environment,
                customStorageNamePrefix = customStorageNamePrefix,
                enablePermissionRationaleDialog = enablePermissionRationaleDialog,
                loadingIndicatorEnable = loadingIndicatorEnable,
                facebookGraphApiVersion = facebookGraphApiVersion,
                inspectTokenInterval = inspectTokenInterval,
                refreshTokenInterval = refreshTokenInterval,
                guestLoginConfigs = guestLoginConfigs,
                hideSensitiveLog = hideSensitiveLog ?: (environment == Environment.PRODUCTION),
                extraUserAgent = extraUserAgent,
                enableGOPDeviceId = enableGOPDeviceId
            )
    }

    /**
     * Mutable guest-login settings whose getters are public but whose setters are private, so
     * changes go only through the chainable methods below. The defaults are cloud backup on, local
     * backup on, file verification off and an empty custom file name.
     */
    class GuestLoginConfigs {
        var enableCloudBackup: Boolean = true
            private set
        var enableLocalBackup: Boolean = true
            private set
        var enableBackupFileVerification: Boolean = false
            private set
        var customExternalFileName: String = ""
            private set

        /**
         * The name of the file stored to the device's external storage.
         */
        fun setCustomExternalFileName(fileName: String): GuestLoginConfigs {
            // Returns this so that calls can be chained, as with the other setters in this class.
            this.customExternalFileName = fileName
            return this
        }

        /**
         * Whether the SDK will store the guest login data to the cloud
         *
         * Default is true
         */
        fun setCloudBackupEnable(enable: Boolean): GuestLoginConfigs {
            enableCloudBackup = enable
            return this
        }

        /**
         * Whether the SDK will keep a local backup of the guest login data
         *
         * Default is true
         */
        fun setLocalBackupEnable(enable: Boolean): GuestLoginConfigs {
            this.enableLocalBackup = enable
            return this
        }

        /**
         * Whether the guest login backup file is verified
         *
         * Default is false
         */
        fun setBackupFileVerificationEnable(enable: Boolean): GuestLoginConfigs {
            this.enableBackupFileVerification = enable
            return this
        }
    }
}
