/*
 * Stand-in for Google Play Billing's BillingClient: the store of a user who buys nothing. It connects at once,
 * answers product queries from its catalogue (products, empty unless filled), reports the purchases it holds
 * (purchases, empty: nothing in the app fills it), and a purchase flow for a product with no held purchase ends as
 * cancelled by the user. Listeners are answered on the main thread, as the library does.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the catalogue and the held purchases in static fields that every client shares. A null
 * purchases listener is accepted here, and so is a build without pending purchases enabled; Play
 * Billing's build throws in both cases. The context and the reconnection setting go unused.
 */
public class BillingClient {
    /** The store's catalogue, by product id. */
    public static final Map<String, ProductDetails> products = new HashMap<>();
    /** The purchases the store holds for the user; a purchase flow for one of these products reports it as bought. */
    public static final List<Purchase> purchases = new ArrayList<>();

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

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

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Setup always ends OK, and onBillingServiceDisconnected is never called, unlike the Play
     * service, which reports a lost connection.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = products.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        main.post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""),
                new QueryProductDetailsResult(found)));
    }

    /**
     * The activity and offer token are unused and no purchase screen opens; the result returned
     * here is OK whatever the product.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase held = find(params.productDetailsParamsList.get(0).productDetails.getProductId(), null);
        main.post(() -> {
            if (held == null) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "no purchase made"), null);
            } else {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(held));
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : purchases) {
            ProductDetails details = products.get(purchase.getSkus().get(0));
            String type = details == null ? ProductType.INAPP : details.getProductType();
            if (type.equals(params.productType)) {
                found.add(purchase);
            }
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase held = find(null, params.purchaseToken);
        purchases.remove(held);
        main.post(() -> responseListener.onConsumeResponse(result(held), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase held = find(null, params.purchaseToken);
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result(held)));
    }

    private static BillingResult result(Purchase held) {
        return held == null ? new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "not owned")
                : new BillingResult(BillingResponseCode.OK, "");
    }

    private static Purchase find(String productId, String token) {
        for (Purchase purchase : purchases) {
            if (purchase.getSkus().get(0).equals(productId) || purchase.getPurchaseToken().equals(token)) {
                return purchase;
            }
        }
        return null;
    }
}
