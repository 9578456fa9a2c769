/*
 * Base callback whose time-limit hook does nothing unless overridden.
 */
package com.ixtefen.sdk.android.login.listener

/**
 * Provides anti-addiction notifications for players.
 */
abstract class AntiAddictionTimeLimitCallback{
    open fun onTimeLimitReached(){

    }
}
