/*
 * The login module's errors. They compare by code, so a copy made by withCauseMessage still equals
 * the field it came from.
 */
package com.ixtefen.sdk.android.login.api

import com.ixtefen.sdk.android.model.MSDKError

/**
 * Codes run from 2000 to 2012, one per field. The shown code uses INVALID_TOKEN when there is no
 * valid active token, and REFRESH_TOKEN_FAILED when a refresh reply has an error code
 * TokenErrorReason doesn't map or has no access token. It uses INVALID_LOGIN_STATUS for
 * SIGN_IN_REQUIRED and as the logout fallback.
 */
object LoginError {
    @JvmField
    val LOGIN_FAILED = MSDKError(2000, "Login failed")

    @JvmField
    val INVALID_TOKEN = MSDKError(2001, "The token is invalid")

    @JvmField
    val ACCESS_TOKEN_EXCHANGE_FAILED = MSDKError(2002, "Access token exchange failed")

    @JvmField
    val ACCESS_TOKEN_EXPIRED = MSDKError(2003, "The access token has expired")

    @JvmField
    val ACCESS_TOKEN_INVALID_GRANT = MSDKError(2004, "The grant of the access token is invalid")

    @JvmField
    val INVALID_LOGIN_STATUS = MSDKError(2005, "The login status is invalid")

    @JvmField
    val REFRESH_TOKEN_FAILED = MSDKError(2006, "Refreshing the token failed")

    @JvmField
    val GUEST_LOGIN_FAILED = MSDKError(2007, "Guest login failed")

    @JvmField
    val USER_BANNED = MSDKError(2008, "The user is banned")

    @JvmField
    val ACCOUNT_SWAPPED = MSDKError(2009, "The account has been swapped")

    @JvmField
    val ACCOUNT_NOT_SWAPPED = MSDKError(2010, "The account has not been swapped")

    @JvmField
    val ACCOUNT_TOO_NEW = MSDKError(2011, "The account is too new")

    @JvmField
    val ACCOUNT_STATUS_INELIGIBLE = MSDKError(2012, "The account status is ineligible")
}
