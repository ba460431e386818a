// Stand-in for the store's billing library (com.android.billingclient), which cannot be had here.
// Written from its callers in this app; it takes no payment and holds purchases in memory.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int DEVELOPER_ERROR = 5;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        public Builder enablePendingPurchases() { return this; }

        public BillingClient build() {
            BillingClient client = new BillingClient(listener);
            StoreStandIn.register(client);
            return client;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener listener) { this.purchasesUpdatedListener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    private static BillingResult result(int code) { return new BillingResult(code); }

    public void startConnection(BillingClientStateListener listener) {
        // Reports OK at once and never calls onBillingServiceDisconnected; the library binds to
        // the store's service and can report a failed setup or a later disconnect.
        main.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId, product.productType));
        }
        // Returns an entry for every product asked for, whatever its id; the library returns only
        // products the store knows.
        main.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), details));
    }

    // The stand-in takes no payment: every billing flow is refused and no purchase completes.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return result(BillingResponseCode.BILLING_UNAVAILABLE);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = StoreStandIn.purchasesOfType(params.productType);
        main.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases));
    }

    // An unknown token (never recorded, or already consumed) answers DEVELOPER_ERROR.
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        boolean known = StoreStandIn.acknowledge(params.purchaseToken);
        int code = known ? BillingResponseCode.OK : BillingResponseCode.DEVELOPER_ERROR;
        main.post(() -> listener.onAcknowledgePurchaseResponse(result(code)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.purchaseToken;
        int code = StoreStandIn.remove(token) ? BillingResponseCode.OK : BillingResponseCode.DEVELOPER_ERROR;
        main.post(() -> listener.onConsumeResponse(result(code), token));
    }
}
