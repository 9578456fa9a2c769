/*
 * Receives each status change of a login session, with the error that closed it if any.
 */
package com.ixtefen.sdk.android.login.listener

import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import com.ixtefen.sdk.android.model.MSDKError

interface OnLoginListener {
    fun onSessionStatusChanged(status: LoginSessionStatus, error: MSDKError? = null)
}
