/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing): the Play
 * Store's billing service cannot run here. It connects at once and answers through its Store,
 * which by default is UnpaidStore (product details built from the ids asked, no purchase
 * completes, nothing owned). A test may set another Store (see UnpaidStore).
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public @interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /**
     * What the Play Store answers. Tests may replace it; null means UnpaidStore.
     */
    public interface Store {
        List<ProductDetails> queryProductDetails(String productType, List<String> productIds);

        List<Purchase> queryPurchases(String productType);

        BillingResult launchBillingFlow(Activity activity, ProductDetails productDetails, String obfuscatedAccountId,
                                        String obfuscatedProfileId, PurchasesUpdatedListener listener);

        BillingResult consume(String purchaseToken);

        BillingResult acknowledge(String purchaseToken);
    }

    public static volatile Store store;

    private final PurchasesUpdatedListener listener;
    private int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    private static Store store() {
        Store current = store;
        return current != null ? current : new UnpaidStore();
    }

    static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Connects at once and calls onBillingSetupFinished before returning, on the calling thread,
     * unlike Play Billing, which binds to the Play Store service and reports later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        connectionState = ConnectionState.CONNECTED;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        connectionState = ConnectionState.CLOSED;
    }

    private BillingResult notConnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not ready");
    }

    /**
     * The listener is called before this method returns, unlike Play Billing, which runs the query
     * in the background and answers later.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        if (connectionState != ConnectionState.CONNECTED) {
            responseListener.onProductDetailsResponse(notConnected(), new ArrayList<>());
            return;
        }
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            for (ProductDetails found : store().queryProductDetails(product.productType, List.of(product.productId))) {
                details.add(found);
            }
        }
        responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), details);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        if (connectionState != ConnectionState.CONNECTED) {
            responseListener.onQueryPurchasesResponse(notConnected(), new ArrayList<>());
            return;
        }
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), store().queryPurchases(params.productType));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        BillingResult answer = connectionState == ConnectionState.CONNECTED ? store().consume(params.purchaseToken) : notConnected();
        responseListener.onConsumeResponse(answer, params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        responseListener.onAcknowledgePurchaseResponse(
                connectionState == ConnectionState.CONNECTED ? store().acknowledge(params.purchaseToken) : notConnected());
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (connectionState != ConnectionState.CONNECTED) return notConnected();
        return store().launchBillingFlow(activity, params.productDetailsParamsList.get(0).productDetails,
                params.obfuscatedAccountId, params.obfuscatedProfileId, listener);
    }

    /**
     * The Play account's country: here, the device's.
     */
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener responseListener) {
        if (connectionState != ConnectionState.CONNECTED) {
            responseListener.onBillingConfigResponse(notConnected(), null);
            return;
        }
        responseListener.onBillingConfigResponse(result(BillingResponseCode.OK, ""),
                new BillingConfig(Locale.getDefault().getCountry()));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * enablePendingPurchases and the Context are ignored here, so build() always succeeds,
         * unlike Play Billing, which throws IllegalArgumentException when pending purchases were
         * not enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
