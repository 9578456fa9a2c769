package com.ixtefen.sdk.android.http

enum class ApiHostType {
    /** The OAuth server: login, guest, bind, id verification, device id. */
    OAUTH,

    /** The SDK's common server: payment. */
    COMMON,
}
