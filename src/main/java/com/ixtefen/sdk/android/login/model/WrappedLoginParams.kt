/*
 * Base for params that wrap another LoginParams and reuse its platform type.
 */
package com.ixtefen.sdk.android.login.model

abstract class WrappedLoginParams(open val loginParams: LoginParams) : LoginParams(loginParams.platformType)
