/*
 * Holds a product-details query until run, then hands itself to QuerySkuDetailsRequest, which
 * reads its internal fields; without a bound service the query is dropped with no callback.
 */
package com.obvomex.ObvoMex.billing

/** Queries the details of [skuList] (of product [type]) once the billing service is bound. */
internal class QuerySkuDetailsTask(
    internal val billing: Billing,
    internal val skuList: ArrayList<String>,
    internal val type: String,
    internal val requestToken: Int
) : Runnable {
    override fun run() {
        if (billing.isServiceBound) {
            QuerySkuDetailsRequest(this).run()
        }
    }
}
