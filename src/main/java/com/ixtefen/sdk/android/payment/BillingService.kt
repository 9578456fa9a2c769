/*
 * What a mediator asks of its store's billing service: the inventory scan, the end of a
 * transaction (with how many remain), and the store's country code.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.model.ScanResult

interface BillingService {
    suspend fun scanPurchaseInventory(activity: Activity, authToken: AuthToken, serverId: Long, roleId: Long): Result<ScanResult>

    fun onTransactionFinish(transactionCount: Int)

    suspend fun getCountryCode(): Result<String>
}
