/*
 * Gives each ApiHostType a base URL by looking up its host through ApiHostManager.
 */
package com.ixtefen.sdk.android.http

import com.ixtefen.sdk.android.MSDK

val ApiHostType.baseUrl: String
    get() = ApiHostManager.getHost(this).baseUrl()

/**
 * The SDK's server hosts. They come from the settings only: MSDKConfigs.overrideOAuthHost for
 * [ApiHostType.OAUTH] and MSDKConfigs.overrideHost for [ApiHostType.COMMON].
 */
object ApiHostManager {

    fun getHost(type: ApiHostType): Host = Host(type)

    class Host(private val type: ApiHostType) {

        /**
         * The configured host without a trailing "/"; throws when the settings give none.
         */
        fun baseUrl(): String {
            val configs = MSDK.getConfigs()
            val host = when (type) {
                ApiHostType.OAUTH -> configs.overrideOAuthHost
                ApiHostType.COMMON -> configs.overrideHost
            }
            check(host.isNotEmpty()) { "no host for $type in MSDKConfigs" }
            return host.trimEnd('/')
        }
    }
}
