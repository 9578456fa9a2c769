/*
 * Base handler contract: a region support check, a setup step that takes an Activity, and an
 * identification request whose outcome arrives through a callback.
 */
package com.ixtefen.sdk.android.user.identification.handler

import android.app.Activity

import com.ixtefen.sdk.android.user.identification.UserIdentificationCallback
import com.ixtefen.sdk.android.user.identification.model.UserIdentificationParams

internal interface UserIdentificationHandler {

    fun isRegionSupport(region: String): Boolean

    fun initialize(activity: Activity)

    fun requestIdentification(params: UserIdentificationParams, callback: UserIdentificationCallback)

}
