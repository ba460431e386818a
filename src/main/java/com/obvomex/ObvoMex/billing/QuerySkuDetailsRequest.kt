/*
 * Turns a task's product ID list and product type into one product-details query on the task's
 * billing client. The returned details go to the listener registered under the task's request
 * token. Nothing is reported when the result is not OK or when no listener is registered for that
 * token; an OK result with an empty list is still passed on.
 */
package com.obvomex.ObvoMex.billing

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.QueryProductDetailsParams

internal class QuerySkuDetailsRequest: Runnable {

    private val task: QuerySkuDetailsTask

    constructor(task: QuerySkuDetailsTask) {
        this.task = task
    }

    override fun run() {
        val productList = ArrayList<QueryProductDetailsParams.Product>()
        // Every ID gets the same type; for example, ["a", "b"] with type subs gives two subs
        // products in one query.
        for (item in task.skuList) {
            productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(item)
                    .setProductType(task.type)
                    .build()
            )
        }
        val queryProductDetailsParams: QueryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build()

        task.billing.billingClient.queryProductDetailsAsync(queryProductDetailsParams,
            object : ProductDetailsResponseListener {
                override fun onProductDetailsResponse(
                    billingResult: BillingResult?,
                    productDetailsList: MutableList<ProductDetails>
                ) {
                    // billingResult is nullable here, and a null result fails this comparison just
                    // like an error code does.
                    if (billingResult?.responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.i("TAG", "product: $productDetailsList");
                        // request token
                        if (task.billing.requestTokenBillingListener.containsKey(task.requestToken)) {
                            val billingStateListener: BillingStateListener =
                                task.billing.requestTokenBillingListener[task.requestToken]!!
                            billingStateListener.onProductDetails(productDetailsList)
                        }
                    }
                }
            });
    }

}
