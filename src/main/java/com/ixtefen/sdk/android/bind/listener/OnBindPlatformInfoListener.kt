/*
 * Receives the platforms bound to the logged-in account, or why they could not be read.
 */
package com.ixtefen.sdk.android.bind.listener

import com.ixtefen.sdk.android.bind.model.BindPlatformInfoResponse
import com.ixtefen.sdk.android.model.MSDKError

interface OnBindPlatformInfoListener {
    fun onSuccess(response: BindPlatformInfoResponse)

    fun onFailure(error: MSDKError)
}
