/*
 * Defines the callbacks through which the billing tasks report back to a screen. Each screen
 * implements all of them and leaves the ones it does not need empty.
 */
package com.obvomex.ObvoMex.billing;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.HashMap;
import java.util.List;

/**
 * Callbacks for billing results, registered with {@link Billing#addListener} under a request token.
 * Left without nullability annotations: the Kotlin implementers override with different nullability.
 */
public interface BillingStateListener {
    void onReady();

    void onPurchase(Purchase purchase);

    void onPurchaseError(int error);

    /**
     * Receives the store's response code when a consume fails.
     */
    void onPurchaseConsumeError(int error);

    void onPurchaseConsumed(Purchase purchase);

    /**
     * Keys are product ids; a later SKU with the same id replaces an earlier one.
     */
    void onGetPurchases(HashMap<String, CustomSku> purchasedItems);

    void onSkuDetails(List<? extends SkuDetails> skuDetailsList);

    void onProductDetails(List<ProductDetails> productDetailsList);
}
