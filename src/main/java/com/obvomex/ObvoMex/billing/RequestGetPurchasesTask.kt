/*
 * Holds a purchase query; run does nothing unless the service is bound, and otherwise hands
 * itself, request token included, to RequestGetPurchasesRequest.
 */
package com.obvomex.ObvoMex.billing

/** Asks the store for the purchases of [purchaseType] once the billing service is bound. */
internal class RequestGetPurchasesTask(
    internal val billing: Billing,
    internal val purchaseType: String,
    internal val requestToken: Int
) : Runnable {
    override fun run() {
        if (billing.isServiceBound) {
            RequestGetPurchasesRequest(this).run()
        }
    }
}
