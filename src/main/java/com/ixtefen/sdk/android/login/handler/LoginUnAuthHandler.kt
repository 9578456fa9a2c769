/*
 * Signs out of a platform; true when that worked.
 */
package com.ixtefen.sdk.android.login.handler

interface LoginUnAuthHandler {
    suspend fun unAuthorize(): Boolean
}
