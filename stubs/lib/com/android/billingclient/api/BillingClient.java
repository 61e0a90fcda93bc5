// Stand-in for Play Billing 3's BillingClient: always unpaid; only a test's deliverPurchaseForTest makes a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public abstract boolean isReady();

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void consumeAsync(ConsumeParams params, ConsumeResponseListener listener);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

    public abstract Purchase.PurchasesResult queryPurchases(String skuType);

    /** For tests only: reports the purchase to the listener with OK, as if the user had paid. */
    public abstract void deliverPurchaseForTest(Purchase purchase);

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even with a null listener, whereas the real Builder throws when no purchases
         * listener is set.
         */
        public BillingClient build() {
            return new StandIn(listener);
        }
    }

    private static final class StandIn extends BillingClient {
        private final PurchasesUpdatedListener listener;
        private final Set<String> deliveredTokens = new HashSet<>();
        private boolean ready;

        StandIn(PurchasesUpdatedListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public void startConnection(BillingClientStateListener listener) {
            // Connects at once and reports OK synchronously on the caller's thread, whereas the
            // real client binds to the Play service and answers asynchronously.
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        }

        @Override
        public void endConnection() {
            ready = false;
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            // Every requested sku gets details holding only productId and type, with no price,
            // whereas Play returns only the products it knows.
            List<SkuDetails> list = new ArrayList<>();
            try {
                for (String sku : params.getSkusList()) {
                    JSONObject json = new JSONObject();
                    json.put("productId", sku);
                    json.put("type", params.getSkuType());
                    list.add(new SkuDetails(json.toString()));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), list);
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            // No purchase screen is shown, so every flow ends USER_CANCELED at once.
            BillingResult result = new BillingResult(BillingResponseCode.USER_CANCELED, "No payment in this build");
            if (listener != null)
                listener.onPurchasesUpdated(result, null);
            return result;
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            String token = params.getPurchaseToken();
            listener.onConsumeResponse(answer(deliveredTokens.remove(token)), token);
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            listener.onAcknowledgePurchaseResponse(answer(deliveredTokens.contains(params.getPurchaseToken())));
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            // Always empty, unlike Play, which returns the purchases the user owns.
            return new Purchase.PurchasesResult(new ArrayList<Purchase>());
        }

        @Override
        public void deliverPurchaseForTest(Purchase purchase) {
            deliveredTokens.add(purchase.getPurchaseToken());
            List<Purchase> list = new ArrayList<>();
            list.add(purchase);
            if (listener != null)
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), list);
        }

        private static BillingResult answer(boolean owned) {
            return owned ? new BillingResult(BillingResponseCode.OK, "")
                    : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        }
    }
}
