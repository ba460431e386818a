/*
 * Sends one consume request through the billing client and routes its answer by request token.
 */
package com.obvomex.ObvoMex.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase

/** Consumes [purchase] and reports the outcome to the listener registered under [requestToken]. */
internal class ConsumePurchaseTask(
    private val billing: Billing,
    private val purchase: Purchase,
    private val requestToken: Int
) : Runnable {
    override fun run() {
        // Without a bound service nothing is sent and no callback fires.
        if (!billing.isServiceBound) {
            return
        }
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        billing.billingClient.consumeAsync(consumeParams) { billingResult, _ ->
            val listener = billing.requestTokenBillingListener[requestToken] ?: return@consumeAsync
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                listener.onPurchaseConsumed(purchase)
            } else {
                // Any response code other than OK is passed through unchanged.
                listener.onPurchaseConsumeError(billingResult.responseCode)
            }
        }
    }
}
