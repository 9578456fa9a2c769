/*
 * Checks the values MSDKConfigs.Builder fills in when a setting is left unset or given an unusable
 * value. Debug follows whether the build is debuggable, and hiding of sensitive logs follows the
 * chosen environment. Token intervals of zero or less fall back to fixed defaults, while positive
 * ones are kept.
 */
package com.ixtefen.sdk.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MSDKConfigsTest {

    @Test
    fun unsetFlagsFollowTheAppAndTheEnvironment() {
        // The Application reaches MSDK as the app starts (MSDKApplication, named in the manifest).
        val debuggable = BuildEnv.isDebuggable()
        val production = MSDKConfigs.Builder().build()
        assertEquals(debuggable, production.enableDebug)
        assertTrue(production.hideSensitiveLog)

        val test = MSDKConfigs.Builder().setEnvironment(MSDK.Environment.TEST).build()
        assertFalse(test.hideSensitiveLog)
        // A builder made from the TEST configs and switched to PRODUCTION still gives
        // hideSensitiveLog false, unlike the fresh PRODUCTION builder above.
        assertTrue(test.newBuilder().setEnvironment(MSDK.Environment.PRODUCTION).build().let { !it.hideSensitiveLog })
    }

    @Test
    fun nonPositiveIntervalsFallBackToTheDefaults() {
        val configs = MSDKConfigs.Builder()
            .overrideInspectTokenInterval(0)
            .overrideRefreshTokenInterval(-1)
            .build()
        // Both 0 and -1 count as unset: 3_600_000 ms is one hour and 172_800_000 ms is two days,
        // while the positive 5 below is kept as given.
        assertEquals(3_600_000L, configs.inspectTokenInterval)
        assertEquals(172_800_000L, configs.refreshTokenInterval)
        assertEquals(5L, MSDKConfigs.Builder().overrideInspectTokenInterval(5).build().inspectTokenInterval)
    }
}
