/*
 * The fields every payment server reply carries next to its own (code, error key, error
 * detail), and the unwrap that turns a Retrofit Response of such a reply into its body or throws
 * the MSDKError it stands for.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.DataResponse
import retrofit2.Response

open class PaymentBaseResponse {
    /**
     * The result code: 0 when normal. A commit also answers 3 (pending) and 3001 (subscription
     * binding failed), which its caller reads.
     */
    @SerializedName("code")
    var code: Int = 0

    @SerializedName("error")
    var error: String = ""

    @SerializedName("error_detail")
    var errorDetail: String = ""
}

/**
 * Throws on an HTTP error or an empty body (through unwrap) and on a body whose error key is set,
 * mapped as DataResponse maps it. The code is left to the caller.
 */
fun <T : PaymentBaseResponse> Response<T>.unwrapPaymentResponse(): T {
    val body = unwrap()
    if (body.error.isNotEmpty()) {
        throw DataResponse<Unit>().apply { error = body.error }.commonError
            .withCauseMessage(listOf(body.code, body.error, body.errorDetail).joinToString())
    }
    return body
}
