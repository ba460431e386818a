/*
 * Queries owned purchases of the task's product type. On an OK result it forwards the whole list,
 * which may be empty, to sendGetPurchasesResultInCallback with the task's request token. A non-OK
 * result produces no callback, so the caller's listener receives nothing.
 */
package com.obvomex.ObvoMex.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryPurchasesParams

internal class RequestGetPurchasesRequest(private val task: RequestGetPurchasesTask) : Runnable {
    override fun run() {
        val queryPurchaseBuilder =
            QueryPurchasesParams.newBuilder().setProductType(task.purchaseType)
        task.billing.billingClient.queryPurchasesAsync(queryPurchaseBuilder.build(),
            object : PurchasesResponseListener {
                override fun onQueryPurchasesResponse(
                    billingResult: BillingResult,
                    arrayPurchasedItem: MutableList<Purchase>
                ) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        task.billing.sendGetPurchasesResultInCallback(
                            task.requestToken,
                            arrayPurchasedItem
                        )
                    }
                }
            })
    }
}
