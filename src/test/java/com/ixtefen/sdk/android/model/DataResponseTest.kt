/*
 * Checks how a DataResponse envelope becomes a result. Its error key selects a CommonError.
 * transform either unwraps the data or fails with that error, whose cause carries the code, key
 * and detail. apiRequest calls again when its retry condition matches, and turns an HTTP error
 * status into a failure.
 */
package com.ixtefen.sdk.android.model

import com.ixtefen.sdk.android.Result
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class DataResponseTest {

    /**
     * Sets only the fields these tests read; the defaults are an empty key, code -1 and an empty
     * detail.
     */
    private fun envelope(data: String?, error: String = "", code: Int = -1, detail: String = "") =
        DataResponse<String>().also {
            it.data = data
            it.error = error
            it.code = code
            it.errorDetail = detail
        }

    @Test
    fun errorKeysMapToSharedErrors() {
        assertSame(CommonError.INVALID_PARAMETERS, envelope(null, "error_open_id").commonError)
        assertSame(CommonError.UNUSUAL_IP, envelope(null, "error_unusual_ip").commonError)
        assertSame(CommonError.REQUEST_EXCEEDS_LIMIT, envelope(null, "cpf_limit_reached").commonError)
        assertSame(CommonError.UNSUPPORTED_OPERATION, envelope(null, "error_not_found").commonError)
        assertSame(CommonError.UNSUPPORTED_REGION, envelope(null, "error_no_policy_region").commonError)
        // Any key not listed above falls back to SERVER_ERROR.
        assertSame(CommonError.SERVER_ERROR, envelope(null, "anything_else").commonError)
    }

    @Test
    fun transformUnwrapsDataOrFailsWithTheEnvelopeDetails() {
        val ok = Result.Success(envelope("payload")).transform()
        assertEquals("payload", (ok as Result.Success).data)

        val failed = Result.Success(envelope(null, "error_param", 4, "bad uid")).transform() as Result.Failure
        assertEquals(CommonError.INVALID_PARAMETERS, failed.error)
        // The cause message joins the code, the key and the detail with ", ", in that order.
        assertEquals("4, error_param, bad uid", failed.error.cause?.message)

        // When the lambda returns null, transform falls back to SERVER_ERROR instead of using the
        // key's mapping.
        val fallback = Result.Success(envelope(null, "error_param")).transform { null } as Result.Failure
        assertEquals(CommonError.SERVER_ERROR, fallback.error)

        val passed: Result<DataResponse<String>> = Result.Failure(CommonError.NETWORK_EXCEPTION)
        // A Failure comes back from transform as the same instance.
        assertSame(passed, passed.transform())
    }

    @Test
    fun apiRequestRetriesOnceWhenAskedAndMapsHttpErrors() = runBlocking {
        val replies = ArrayDeque(listOf(envelope(null, "cache_lock_exception"), envelope("done")))
        var calls = 0
        // The first reply matches the condition, so the block runs a second time, and that reply's
        // data is returned.
        val retried = apiRequest(retryCondition = { it is Result.Success && it.data.error == "cache_lock_exception" }) {
            calls++
            Response.success(replies.removeFirst())
        }
        assertEquals(2, calls)
        assertEquals("done", (retried as Result.Success).data)

        // A 500 response with an empty body becomes a SERVER_ERROR failure.
        val httpError = apiRequest<String> { Response.error(500, "".toResponseBody()) } as Result.Failure
        assertEquals(CommonError.SERVER_ERROR, httpError.error)
    }
}
