/*
 * Where a begun purchase transaction is tied to the activity that started it: when that activity
 * is destroyed, the transaction is finished, so a flow that never returns does not keep the
 * billing connection open.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.exts.whenDestroy

internal object PurchaseStore {
    fun beginPurchaseTransaction(record: TransactionRecord, obfuscatedAccountId: String, activity: Activity) {
        activity.whenDestroy { record.finishTransaction(obfuscatedAccountId) }
    }
}

internal fun getStore(activity: Activity): PurchaseStore = PurchaseStore
