/*
 * Remembers when each pending Play purchase (by purchase token) was last committed, in the SDK's
 * encrypted preferences, so that one is committed again only after PENDING_COMMIT_INTERVAL_MILLIS.
 */
package com.ixtefen.sdk.android.payment.storage

import androidx.core.content.edit
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.getCryptoSharedPreferences
import com.ixtefen.sdk.android.exts.getStorageNamePrefix

internal class PendingPaymentCacheStorage {
    private val sharedPref
        get() = MSDK.application.getCryptoSharedPreferences(
            MSDK.getStorageNamePrefix("com.ixtefen.android.msdk") + ".PendingPaymentPreference"
        )

    fun needCommitPending(purchaseToken: String): Boolean {
        val commitTime = sharedPref.getLong(purchaseToken, 0L)
        return System.currentTimeMillis() - commitTime >= PENDING_COMMIT_INTERVAL_MILLIS
    }

    fun updatePendingCommitTime(purchaseToken: String) {
        sharedPref.edit { putLong(purchaseToken, System.currentTimeMillis()) }
    }

    companion object {
        private const val PENDING_COMMIT_INTERVAL_MILLIS = 10 * 60_000L
    }
}
