// Stand-in for Google Play Billing's BillingClient: Google Play's billing service cannot run here, so this
// plain replacement answers unpaid. The catalogue and the owned purchases stay empty, and every billing flow
// ends USER_CANCELED, unless a test's own call adds a product (addSku), an owned purchase (addOwnedPurchase)
// or pays for the next flow (payNextFlow). Listeners are called at once, on the caller's thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static String paidToken;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Play Billing rejects a build that has no listener or no enablePendingPurchases call;
         * this stub accepts both.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** For tests only: a product that the store sells. */
    public static void addSku(String sku, String title) {
        catalogue.put(sku, new SkuDetails(sku, title));
    }

    /** For tests only: a purchase that the user already owns. */
    public static void addOwnedPurchase(String sku, String purchaseToken) {
        owned.add(new Purchase(sku, purchaseToken));
    }

    /** For tests only: the next billing flow is paid, and its purchase gets this token. */
    public static void payNextFlow(String purchaseToken) {
        paidToken = purchaseToken;
    }

    /** For tests only: back to an empty store. */
    public static void reset() {
        catalogue.clear();
        owned.clear();
        paidToken = null;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        // This stub never calls onBillingServiceDisconnected later, which Play Billing can do.
        listener.onBillingSetupFinished(status());
    }

    private BillingResult status() {
        return ready ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            if (catalogue.containsKey(sku)) {
                found.add(catalogue.get(sku));
            }
        }
        listener.onSkuDetailsResponse(status(), ready ? found : null);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (ready && paidToken == null) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "not paid"), null);
        } else if (ready) {
            Purchase purchase = new Purchase(params.skuDetails.getSku(), paidToken);
            paidToken = null;
            owned.add(purchase);
            listener.onPurchasesUpdated(status(), Collections.singletonList(purchase));
        }
        return status();
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        // skuType is ignored, and every owned purchase is listed.
        listener.onQueryPurchasesResponse(status(), new ArrayList<>(ready ? owned : Collections.<Purchase>emptyList()));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = find(params.purchaseToken);
        owned.remove(purchase);
        listener.onConsumeResponse(answer(purchase), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = find(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        listener.onAcknowledgePurchaseResponse(answer(purchase));
    }

    private Purchase find(String purchaseToken) {
        for (Purchase purchase : ready ? owned : Collections.<Purchase>emptyList()) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    private BillingResult answer(Purchase found) {
        return found != null || !ready ? status() : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "not owned");
    }
}
