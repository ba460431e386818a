/*
 * Holds one process-wide map of owned store products, which LauncherActivity fills from the
 * purchases the store reports.
 */
package com.obvomex.ObvoMex;

import com.obvomex.ObvoMex.billing.CustomSku;

import java.util.HashMap;

/** The store products the user owns, keyed by product id. */
public class InAppItemsBean {
    private static final InAppItemsBean instance = new InAppItemsBean();
    private final HashMap<String, CustomSku> purchasedItems = new HashMap<>();

    public static InAppItemsBean getInstance() {
        return instance;
    }

    /**
     * Returns the live map rather than a copy, so callers add to it directly; no code here removes
     * entries.
     */
    public HashMap<String, CustomSku> getPurchasedItems() {
        return purchasedItems;
    }
}
