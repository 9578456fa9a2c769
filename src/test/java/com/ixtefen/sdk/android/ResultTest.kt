/*
 * Checks how runCatchingError turns a thrown exception into the MSDKError of a Result.Failure.
 * failureOf runs a block that only throws and takes the error out of the failure. The cases are an
 * MSDKError thrown as it is, one wrapped as the cause of a CancellationException, a missing host
 * and any other exception.
 */
package com.ixtefen.sdk.android

import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import java.net.UnknownHostException

class ResultTest {

    private fun failureOf(e: Throwable): MSDKError =
        (runBlocking { runCatchingError<Unit> { throw e } } as Result.Failure).error

    @Test
    fun thrownExceptionsMapToSdkErrors() {
        val sdkError = MSDKError(42, "own")
        assertSame(sdkError, failureOf(sdkError))
        // A cancellation whose cause is an MSDKError yields that same error, while the plain
        // cancellation at the end maps to UNKNOWN_ERROR instead of being rethrown.
        assertSame(sdkError, failureOf(CancellationException("cancelled").apply { initCause(sdkError) }))

        val network = failureOf(UnknownHostException("no such host"))
        assertEquals(CommonError.NETWORK_EXCEPTION, network)
        // The network error keeps the original exception as its cause, so the host message
        // survives.
        assertEquals("no such host", network.cause?.message)

        val boom = IllegalStateException("boom")
        val unknown = failureOf(boom)
        assertEquals(CommonError.UNKNOWN_ERROR, unknown)
        assertSame(boom, unknown.cause)
        assertEquals(CommonError.UNKNOWN_ERROR, failureOf(CancellationException("plain")))
    }
}
