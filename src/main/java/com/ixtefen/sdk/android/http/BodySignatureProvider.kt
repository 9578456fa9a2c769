package com.ixtefen.sdk.android.http

import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.ixtefen.sdk.android.utils.SecurityUtils
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer

/**
 * Signs each request body: the HMAC-SHA256 of the body with the app key, in hex, sent in the
 * [HEADER] header.
 */
class BodySignatureProvider : Interceptor {

    fun sign(body: String): String = SecurityUtils.hmacSha256Digest(MetaDataProvider.getAppKey(), body)

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val body = Buffer().also { request.body?.writeTo(it) }.readUtf8()
        return chain.proceed(request.newBuilder().header(HEADER, sign(body)).build())
    }

    companion object {
        const val HEADER = "X-Signature"
    }
}
