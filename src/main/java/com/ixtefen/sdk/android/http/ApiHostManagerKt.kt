/*
 * Gives each ApiHostType a base URL by looking up its host through ApiHostManager.
 */
package com.ixtefen.sdk.android.http

val ApiHostType.baseUrl: String
    get() = ApiHostManager.getHost(this).baseUrl()
