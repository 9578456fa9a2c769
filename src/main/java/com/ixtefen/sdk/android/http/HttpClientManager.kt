package com.ixtefen.sdk.android.http

import android.os.Build
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

object HttpClientManager {

    /**
     * The SDK's user agent, followed by MSDKConfigs.extraUserAgent.
     */
    val userAgent: String
        get() = (listOf("MSDK/${MSDK.versionName} (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})") +
                MSDK.getConfigs().extraUserAgent).joinToString(" ")

    private val baseClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * A client carrying the user agent of the current configs; all share one connection pool.
     */
    val client: OkHttpClient
        get() = baseClient.newBuilder()
            .addInterceptor(UserAgentInterceptor(userAgent))
            .build()

    /**
     * The url on another host when one can serve it. The settings give one host a server, so no
     * url is switched: the Failure tells the caller to keep the url it has.
     */
    suspend fun autoSwitchHost(url: String): Result<String> =
        Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage("no alternate host for $url"))
}
