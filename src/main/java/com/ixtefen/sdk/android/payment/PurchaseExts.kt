/*
 * Reads of a Play Purchase: the obfuscated account id (the transaction key) and profile id
 * ("serverId#roleId") the purchase was launched with, and whether Play holds it as pending.
 */
package com.ixtefen.sdk.android.payment

import com.android.billingclient.api.Purchase

internal fun Purchase.getAccountId(): String? = accountIdentifiers?.obfuscatedAccountId

internal fun Purchase.getProfileId(): String? = accountIdentifiers?.obfuscatedProfileId

internal fun Purchase.isPending(): Boolean = purchaseState == Purchase.PurchaseState.PENDING
