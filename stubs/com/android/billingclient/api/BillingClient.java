// Stand-in for Google Play Billing (com.android.billingclient:billing), which is not served here.
// A plain in-memory store that answers unpaid: no purchase exists and a launched flow ends with
// USER_CANCELED, unless a test's own call to payNextFlow makes the next flow pay. Every answer is
// posted to the main looper, as Play answers later on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    // What the store knows and what its user does, set from tests; not part of Play's API.
    /** The products on sale, by product id. */
    public static final Map<String, ProductDetails> catalogue = new ConcurrentHashMap<>();
    /** The purchases that the store holds. */
    public static final List<Purchase> purchases = new CopyOnWriteArrayList<>();
    /** The response code that the next setups answer. */
    public static int setupResponseCode = BillingResponseCode.OK;
    /** The params of the last launched flow. */
    public static BillingFlowParams lastFlow;
    private static int _nextFlowPays = -1;
    private static BillingClientStateListener _connection;

    private final PurchasesUpdatedListener _listener;
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());

    /** The next launched flow pays, making a purchase in purchaseState (PURCHASED or PENDING). */
    public static void payNextFlow(int purchaseState) {
        _nextFlowPays = purchaseState;
    }

    /** The connection drops, as when the Play Store app is updated or killed. */
    public static void disconnect() {
        BillingClientStateListener connection = _connection;
        new Handler(Looper.getMainLooper()).post(connection::onBillingServiceDisconnected);
    }

    /** Forgets everything, as a fresh install. */
    public static void reset() {
        catalogue.clear();
        purchases.clear();
        setupResponseCode = BillingResponseCode.OK;
        lastFlow = null;
        _nextFlowPays = -1;
        _connection = null;
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        _listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        _connection = listener;
        BillingResult result = new BillingResult(setupResponseCode, "setup");
        _mainHandler.post(() -> listener.onBillingSetupFinished(result));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> held = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.productType.equals(params.productType)) {
                held.add(purchase);
            }
        }
        _mainHandler.post(() -> listener.onQueryPurchasesResponse(ok(), held));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = catalogue.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        _mainHandler.post(() -> listener.onProductDetailsResponse(ok(), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        lastFlow = params;
        int purchaseState = _nextFlowPays;
        _nextFlowPays = -1;
        if (purchaseState < 0) {
            _mainHandler.post(() -> _listener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "canceled"), null));
            return ok();
        }
        List<String> products = new ArrayList<>();
        for (BillingFlowParams.ProductDetailsParams productParams : params.getProductDetailsParamsList()) {
            products.add(productParams.getProductDetails().getProductId());
        }
        String productType = params.getProductDetailsParamsList().get(0).getProductDetails().getProductType();
        Purchase purchase = new Purchase(productType, products, purchaseState, false, params.getObfuscatedAccountId());
        purchases.add(purchase);
        _mainHandler.post(() -> _listener.onPurchasesUpdated(ok(), Collections.singletonList(purchase)));
        return ok();
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        _mainHandler.post(() -> {
            int code = BillingResponseCode.ITEM_NOT_OWNED;
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken) && purchases.remove(purchase)) {
                    code = BillingResponseCode.OK;
                }
            }
            listener.onConsumeResponse(new BillingResult(code, "consume"), params.purchaseToken);
        });
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public static class Builder {
        private PurchasesUpdatedListener _listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            _listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(_listener);
        }
    }
}
