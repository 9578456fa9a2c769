/*
 * Checks that retryableCommit sends a commit again when the first answer's error is
 * cache_lock_exception, and returns the data of the second answer.
 */
package com.ixtefen.sdk.android.payment

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.model.DataResponse
import com.ixtefen.sdk.android.payment.ext.retryableCommit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class PaymentCommitRetryTest {
    @Test
    fun commitAnsweredWithCacheLockIsSentOnceMore() = runBlocking {
        var calls = 0
        val result = retryableCommit<String> {
            calls++
            Response.success(DataResponse<String>().apply {
                // The first call answers cache_lock_exception and the second answers data "txn-2",
                // so a count of 2 and that value show exactly one retry.
                if (calls == 1) error = "cache_lock_exception" else data = "txn-$calls"
            })
        }
        assertEquals(2, calls)
        assertEquals("txn-2", (result as Result.Success).data)
    }
}
