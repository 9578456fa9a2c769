/*
 * Checks that the GOP device id is fetched from a local PublisherServer once and then served
 * without it. The test gives the app manifest meta-data and a signing certificate, and it points
 * both the common and the OAuth host at the server. It then reads the id, stops the server and
 * reads again, expecting the same value.
 */
package com.ixtefen.sdk.android

import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Bundle
import com.ixtefen.sdk.stub.server.PublisherServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MSDKDeviceIdTest {

    /**
     * Each test instance starts its own server; stop() shuts it down after the test, which may
     * already have stopped it.
     */
    private val server = PublisherServer().start()

    @After
    fun stop() = server.stop()

    private fun deviceIdFromSdk(): Result<String> {
        var result: Result<String>? = null
        // getGOPDeviceID answers through a callback, so the loop runs the main looper every 20 ms
        // until a result arrives or ten seconds pass; result!! throws if none came.
        MSDK.getGOPDeviceID { result = it }
        val deadline = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        return result!!
    }

    @Test
    fun gopDeviceIdComesFromTheServerThenFromTheCache() {
        // As a device would: the app's manifest meta-data and signing certificate.
        val app = MSDK.application
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            applicationInfo!!.metaData = Bundle().apply { putInt("com.ixtefen.sdk.applicationId", 100) }
            signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also {
                shadowOf(it).setSignatures(arrayOf(Signature("3082010a0282010100")))
            }
        }
        MSDK.setConfigs(MSDKConfigs.Builder().overrideHost(server.baseUrl).overrideOAuthHost(server.baseUrl).build())

        val first = deviceIdFromSdk()
        assertTrue(first.errorInfo?.toString(), first.isSuccess)
        // With the server down, the second read can only succeed from what the first one kept.
        server.stop()
        assertEquals(first.unwrap(), deviceIdFromSdk().unwrap())
    }
}
