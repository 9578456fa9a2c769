/*
 * Receives the outcome of a logout.
 */
package com.ixtefen.sdk.android.login.listener

interface OnLogoutListener {
    fun onLogout(isSuccess: Boolean)
}
