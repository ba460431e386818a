// Stand-in for the store's billing library (com.android.billingclient), which cannot be had here.
// Written from its callers in this app; it takes no payment and holds purchases in memory.
package com.android.billingclient.api;

import java.util.List;

// Launching a flow is always refused by the stand-in, so these params are only carried, never read.
public final class BillingFlowParams {
    public static final class ProrationMode {
        public static final int IMMEDIATE_AND_CHARGE_PRORATED_PRICE = 2;
    }

    final SkuDetails skuDetails;
    final List<ProductDetailsParams> productDetailsParamsList;
    final SubscriptionUpdateParams subscriptionUpdateParams;

    private BillingFlowParams(Builder b) {
        skuDetails = b.skuDetails;
        productDetailsParamsList = b.productDetailsParamsList;
        subscriptionUpdateParams = b.subscriptionUpdateParams;
    }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private SkuDetails skuDetails;
        private List<ProductDetailsParams> productDetailsParamsList;
        private SubscriptionUpdateParams subscriptionUpdateParams;

        public Builder setSkuDetails(SkuDetails d) { skuDetails = d; return this; }
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> l) { productDetailsParamsList = l; return this; }
        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams p) { subscriptionUpdateParams = p; return this; }
        /**
         * Builds with nothing set; the library's build throws IllegalArgumentException when no
         * product details were given.
         */
        public BillingFlowParams build() { return new BillingFlowParams(this); }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;
        final String offerToken;

        private ProductDetailsParams(ProductDetails d, String t) { productDetails = d; offerToken = t; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails productDetails;
            private String offerToken;

            public Builder setProductDetails(ProductDetails d) { productDetails = d; return this; }
            public Builder setOfferToken(String t) { offerToken = t; return this; }
            public ProductDetailsParams build() { return new ProductDetailsParams(productDetails, offerToken); }
        }
    }

    public static final class SubscriptionUpdateParams {
        final String oldPurchaseToken;
        final int prorationMode;

        private SubscriptionUpdateParams(String t, int m) { oldPurchaseToken = t; prorationMode = m; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private String oldPurchaseToken;
            private int prorationMode;

            public Builder setOldSkuPurchaseToken(String t) { oldPurchaseToken = t; return this; }
            public Builder setOldPurchaseToken(String t) { oldPurchaseToken = t; return this; }
            public Builder setReplaceSkusProrationMode(int m) { prorationMode = m; return this; }
            public Builder setReplaceProrationMode(int m) { prorationMode = m; return this; }
            public SubscriptionUpdateParams build() { return new SubscriptionUpdateParams(oldPurchaseToken, prorationMode); }
        }
    }
}
