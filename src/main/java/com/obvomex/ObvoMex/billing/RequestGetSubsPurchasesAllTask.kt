/*
 * Unlike the other tasks, it carries no request token; when the service is not bound, run does
 * nothing.
 */
package com.obvomex.ObvoMex.billing

/** Re-reads every purchase of [purchaseType]; each one found goes to the current listener's onPurchase. */
internal class RequestGetSubsPurchasesAllTask(
    private val billing: Billing,
    private val purchaseType: String
) : Runnable {
    override fun run() {
        if (billing.isServiceBound) {
            billing.queryPurchase(purchaseType)
        }
    }
}
