package com.ixtefen.sdk.android.http

import com.ixtefen.sdk.android.gson.GsonFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitFactory {

    /**
     * A Retrofit on the host's base URL, with Gson and the SDK's client.
     */
    fun getRetrofit(host: ApiHostType): Retrofit = build(host, HttpClientManager.client)

    /**
     * A Retrofit whose request bodies are signed by a [BodySignatureProvider].
     */
    fun getSignatureRetrofit(host: ApiHostType): Retrofit = createSignatureRetrofit(host, BodySignatureProvider())

    fun createSignatureRetrofit(host: ApiHostType, signatureProvider: BodySignatureProvider): Retrofit =
        build(host, HttpClientManager.client.newBuilder().addInterceptor(signatureProvider).build())

    private fun build(host: ApiHostType, client: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl(ApiHostManager.getHost(host).baseUrl() + "/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(GsonFactory.gson))
            .build()
}
