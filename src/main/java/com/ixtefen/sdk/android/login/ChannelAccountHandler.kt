/*
 * Contract for a channel to delete an account, reporting a Boolean result.
 */
package com.ixtefen.sdk.android.login

import android.app.Activity

import com.ixtefen.sdk.android.Callback

interface ChannelAccountHandler {

    fun deleteAccount(activity: Activity, callback: Callback<Boolean>)
}
