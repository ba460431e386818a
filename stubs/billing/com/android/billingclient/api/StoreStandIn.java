// Stand-in for the store's billing library (com.android.billingclient), which cannot be had here.
// Written from its callers in this app; it takes no payment and holds purchases in memory.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** Test-only hook holding the store's purchases (static, in memory). Nothing in the app calls it. */
public final class StoreStandIn {
    private static final List<Purchase> PURCHASES = new ArrayList<>();
    private static final List<BillingClient> CLIENTS = new ArrayList<>();
    private static int counter;

    private StoreStandIn() {}

    /** Stores a PURCHASED, unacknowledged purchase and delivers it (OK) to every client built so far, on this thread. */
    public static Purchase recordPurchase(String productId, String productType) {
        Purchase purchase;
        List<BillingClient> clients;
        synchronized (PURCHASES) {
            counter++;
            purchase = new Purchase(productId, productType, "GPA.STANDIN-" + counter, "token-" + counter + "-" + productId);
            PURCHASES.add(purchase);
            clients = new ArrayList<>(CLIENTS);
        }
        for (BillingClient client : clients) {
            if (client.purchasesUpdatedListener == null) continue;
            List<Purchase> delivered = new ArrayList<>();
            delivered.add(purchase);
            // The library calls this listener on the main thread; here it runs at once on the
            // caller's thread, ahead of any callbacks still waiting in BillingClient's main
            // Handler.
            client.purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), delivered);
        }
        return purchase;
    }

    /** Forgets all purchases and all clients. */
    public static void reset() {
        synchronized (PURCHASES) {
            PURCHASES.clear();
            CLIENTS.clear();
            counter = 0;
        }
    }

    static void register(BillingClient client) {
        synchronized (PURCHASES) { CLIENTS.add(client); }
    }

    static List<Purchase> purchasesOfType(String productType) {
        List<Purchase> result = new ArrayList<>();
        synchronized (PURCHASES) {
            for (Purchase p : PURCHASES) if (p.productType.equals(productType)) result.add(p);
        }
        return result;
    }

    static boolean acknowledge(String token) {
        synchronized (PURCHASES) {
            for (Purchase p : PURCHASES) if (p.getPurchaseToken().equals(token)) { p.acknowledged = true; return true; }
        }
        return false;
    }

    static boolean remove(String token) {
        synchronized (PURCHASES) {
            return PURCHASES.removeIf(p -> p.getPurchaseToken().equals(token));
        }
    }
}
