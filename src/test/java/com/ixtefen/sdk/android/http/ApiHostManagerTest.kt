/*
 * Checks that each ApiHostType reads its base URL from its own MSDKConfigs setting, and that a
 * missing setting fails instead of borrowing another host.
 */
package com.ixtefen.sdk.android.http

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.MSDKConfigs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiHostManagerTest {

    @Test
    fun eachHostTypeTakesItsOwnSetting() {
        MSDK.setConfigs(
            MSDKConfigs.Builder()
                .overrideHost("http://localhost:8001/")
                .overrideOAuthHost("http://localhost:8002")
                .build()
        )
        assertEquals("http://localhost:8002", ApiHostType.OAUTH.baseUrl)
        assertEquals("http://localhost:8001", ApiHostManager.getHost(ApiHostType.COMMON).baseUrl())
        // The trailing slash of the COMMON setting is dropped by baseUrl(), while Retrofit's base
        // URL for OAUTH gains one.
        assertEquals("http://localhost:8002/", RetrofitFactory.getRetrofit(ApiHostType.OAUTH).baseUrl().toString())
    }

    @Test(expected = IllegalStateException::class)
    fun noHostIsMadeUpWhenTheSettingsGiveNone() {
        MSDK.setConfigs(MSDKConfigs.Builder().overrideHost("http://localhost:8001").build())
        // Only the common host is set here, so asking for the OAuth host throws
        // IllegalStateException.
        ApiHostManager.getHost(ApiHostType.OAUTH).baseUrl()
    }
}
