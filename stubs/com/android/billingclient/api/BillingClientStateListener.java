/*
 * Stand-in for Google Play Billing's BillingClientStateListener: receives the connection state answer.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
