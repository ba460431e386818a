// Stand-in for the store's billing library (com.android.billingclient), which cannot be had here.
// Written from its callers in this app; it takes no payment and holds purchases in memory.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
