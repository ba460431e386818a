/*
 * Builds a fresh map from the SKU list on every run.
 */
package com.obvomex.ObvoMex.billing

/** Hands the purchased SKUs, keyed by product id, to the listener registered under [requestToken]. */
internal class SendGetPurchasesResultInCallbackTask(
    private val billing: Billing,
    private val requestToken: Int,
    private val skuList: List<CustomSku>
) : Runnable {
    override fun run() {
        if (!billing.isServiceBound) {
            return
        }
        val purchasedItems = HashMap<String, CustomSku>()
        for (customSku in skuList) {
            // Duplicate ids keep the last entry: two SKUs with id p leave one entry, the later
            // one.
            purchasedItems[customSku.sku] = customSku
        }
        // If no listener is registered for the token, the map is dropped.
        billing.requestTokenBillingListener[requestToken]?.onGetPurchases(purchasedItems)
    }
}
