/*
 * Stand-in for the Play Store behind the BillingClient stand-in, answering unpaid: each product
 * asked for exists, with no offer (Play prices nothing here), no billing flow completes, and
 * nothing is owned, so nothing can be consumed. Not part of the Play Billing API. A test may
 * extend it (prices, a paid flow) and set it as BillingClient.store.
 */
package com.android.billingclient.api;

import android.app.Activity;
import java.util.ArrayList;
import java.util.List;

public class UnpaidStore implements BillingClient.Store {
    @Override
    public List<ProductDetails> queryProductDetails(String productType, List<String> productIds) {
        List<ProductDetails> details = new ArrayList<>();
        for (String productId : productIds) {
            details.add(new ProductDetails(productId, productType, null));
        }
        return details;
    }

    @Override
    public List<Purchase> queryPurchases(String productType) {
        return new ArrayList<>();
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, ProductDetails productDetails, String obfuscatedAccountId,
                                           String obfuscatedProfileId, PurchasesUpdatedListener listener) {
        return BillingClient.result(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
                "Google Play billing is not available on this device");
    }

    @Override
    public BillingResult consume(String purchaseToken) {
        return BillingClient.result(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned");
    }

    @Override
    public BillingResult acknowledge(String purchaseToken) {
        return BillingClient.result(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned");
    }
}
