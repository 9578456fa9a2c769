/*
 * Stand-in for Google Play Billing's ConsumeResponseListener: receives the consume answer.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
