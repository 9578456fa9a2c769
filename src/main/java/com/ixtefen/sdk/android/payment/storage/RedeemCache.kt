/*
 * Throttles rebate card redeems: after a redeem (or a known redeem refusal) the next one waits
 * REDEEM_INTERVAL_MILLIS. The time is kept in memory and cleared on logout, through the
 * ClearRedeemCacheObserver registered with EventBus when the cache is first used.
 */
package com.ixtefen.sdk.android.payment.storage

import android.os.SystemClock
import com.ixtefen.sdk.android.payment.ClearRedeemCacheObserver
import com.ixtefen.sdk.android.utils.EventBus
import com.ixtefen.sdk.android.utils.Events

internal object RedeemCache {
    private const val REDEEM_INTERVAL_MILLIS = 60_000L

    @Volatile
    private var redeemTime: Long? = null

    init {
        EventBus.register(ClearRedeemCacheObserver(Events.LOGOUT))
    }

    fun isOkForRedeem(): Boolean {
        val time = redeemTime ?: return true
        return SystemClock.elapsedRealtime() - time >= REDEEM_INTERVAL_MILLIS
    }

    fun setRedeemTime() {
        redeemTime = SystemClock.elapsedRealtime()
    }

    fun clearRedeemCache() {
        redeemTime = null
    }
}
