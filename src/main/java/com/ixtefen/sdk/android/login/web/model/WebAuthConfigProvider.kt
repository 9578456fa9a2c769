/*
 * Makes the web login settings for a login.
 */
package com.ixtefen.sdk.android.login.web.model

import com.ixtefen.sdk.android.login.model.LoginParams

interface WebAuthConfigProvider {
    fun createWebAuthConfig(loginParams: LoginParams): WebAuthConfig
}
