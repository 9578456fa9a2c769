/*
 * The login platform ids are the ids of PlatformType.
 */
package com.ixtefen.sdk.android.login

import com.ixtefen.sdk.android.model.PlatformType

typealias LoginPlatformType = PlatformType
