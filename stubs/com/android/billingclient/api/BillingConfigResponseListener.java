/*
 * Stand-in for Google Play Billing's BillingConfigResponseListener: receives the billing config answer.
 */
package com.android.billingclient.api;

public interface BillingConfigResponseListener {
    void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig);
}
