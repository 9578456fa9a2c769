/*
 * Play-time window of the user: whether play is allowed now, the next open and close times and
 * the server's time, all in seconds.
 */
package com.ixtefen.sdk.android.user.identification.model

class AntiAddictionInfo(
    val isPlayable: Boolean,
    val nextOpenTime: Long,
    val nextCloseTime: Long,
    val serverTime: Long,
)
