/*
 * Declares a builder that makes a LoginWebViewClient from a web auth config and a callback, and is
 * also a PlatformMatcher.
 */
package com.ixtefen.sdk.android.login.web

import com.ixtefen.sdk.android.PlatformMatcher
import com.ixtefen.sdk.android.login.web.model.WebAuthConfig
import com.ixtefen.sdk.android.login.web.ui.LoginWebViewClient

interface LoginWebViewClientBuilder : PlatformMatcher {
    fun build(webAuthConfig: WebAuthConfig, callback: LoginWebViewClient.Callback): LoginWebViewClient
}
