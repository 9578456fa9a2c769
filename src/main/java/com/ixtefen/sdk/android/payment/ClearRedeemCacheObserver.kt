/*
 * Clears RedeemCache when the EventBus delivers the event id given to the constructor. It returns
 * CONTINUE for every event, whether or not the id matches.
 */
package com.ixtefen.sdk.android.payment

import com.ixtefen.sdk.android.payment.storage.RedeemCache
import com.ixtefen.sdk.android.utils.EventBus

/**
 * Observer that clears [RedeemCache] when [targetEvent] occurs.
 */
class ClearRedeemCacheObserver(
    private val targetEvent : Int
) : EventBus.Observer {
    override fun onEvent(event: Int): EventBus.EventResult {
        if (event == targetEvent) {
            RedeemCache.clearRedeemCache()
        }
        return EventBus.EventResult.CONTINUE
    }
}
