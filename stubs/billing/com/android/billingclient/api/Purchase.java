// Stand-in for the store's billing library (com.android.billingclient), which cannot be had here.
// Written from its callers in this app; it takes no payment and holds purchases in memory.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String productId;
    final String productType;
    private final String orderId;
    private final String purchaseToken;
    volatile boolean acknowledged;

    Purchase(String productId, String productType, String orderId, String purchaseToken) {
        this.productId = productId;
        this.productType = productType;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
    }

    /**
     * Always PURCHASED here; a purchase from the library can also be pending or in an unspecified
     * state.
     */
    public int getPurchaseState() { return PurchaseState.PURCHASED; }
    public boolean isAcknowledged() { return acknowledged; }
    public String getPurchaseToken() { return purchaseToken; }
    public List<String> getProducts() { return Collections.singletonList(productId); }
    public String getOrderId() { return orderId; }
}
