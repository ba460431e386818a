/*
 * Wraps a Play Billing client tied to one host Activity. It starts connecting as soon as it is
 * built and reports results to listeners registered under integer request tokens. Public request
 * methods post their work to a main-looper Handler with a one-second delay, and most purchase-flow
 * runnables return early when the service is not yet bound, so callers should wait for onReady.
 * onBillingSetupFinished sends onReady to every registered listener. Purchase results arrive in
 * onPurchasesUpdated, go to the most recently added listener, and are then acknowledged; a flow
 * that fails to launch is reported to the listener stored under that request's token. The request
 * runnables in this package read billingClient and requestTokenBillingListener directly, which is
 * why those members are internal.
 */
package com.obvomex.ObvoMex.billing

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.google.common.collect.ImmutableList
import com.obvomex.ObvoMex.utils.logs.AndroidLogger
import com.obvomex.ObvoMex.utils.logs.L
import org.json.JSONException

class Billing(private var hostActivity: Activity) : BillingClientStateListener,
    PurchasesUpdatedListener {
    /**
     * Set to true only by a successful onBillingSetupFinished and cleared on disconnect. The
     * delayed runnables read it when they run, not when they are posted.
     */
    private var serviceBound = false
    /**
     * The single current listener. Each addListener overwrites it and any removeListener clears
     * it, whatever the token. Purchase updates and queryPurchase results reach only this listener.
     */
    private var billingListener: BillingStateListener? = null
    /**
     * Bound to the main looper, so every posted runnable runs on the UI thread, including the
     * launchBillingFlow calls.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Maps a request token to its listener and is used for ready, error and product-details
     * callbacks. Registering a token that is already present replaces the earlier listener.
     */
    internal val requestTokenBillingListener = HashMap<Int, BillingStateListener>()
    /**
     * Built with this object as the PurchasesUpdatedListener, so every purchase-flow result comes
     * back through onPurchasesUpdated.
     */
    internal val billingClient: BillingClient = BillingClient
        .newBuilder(hostActivity)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    /**
     * Setup runs asynchronously. Its outcome arrives in onBillingSetupFinished or
     * onBillingServiceDisconnected, so serviceBound stays false until then.
     */
    init {
        billingClient.startConnection(this)
    }

    val isServiceBound: Boolean
        get() = serviceBound

    /**
     * Stores the listener under its token and also makes it the current listener, so the last
     * registration receives purchase updates.
     */
    fun addListener(requestToken: Int, billingListener: BillingStateListener) {
        requestTokenBillingListener[requestToken] = billingListener
        this.billingListener = billingListener
    }

    /**
     * Clears the current listener even if it was registered under a different token.
     */
    fun removeListener(requestToken: Int) {
        requestTokenBillingListener.remove(requestToken)
        billingListener = null
    }

    /**
     * Only an OK result with a non-null list is handled. Each purchase is first passed to the
     * current listener and then handed to the acknowledge step. An exception for one purchase is
     * logged and the loop continues with the next one.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                try {
                    if (billingListener != null && billingListener != null) {
                        billingListener!!.onPurchase(purchase)
                    }
                    handleNonConsumablePurchase(purchase)
                } catch (e: Exception) {
                    AndroidLogger.logException(e.message)
                }
            }
        }
    }

    /**
     * Acts only on purchases that are in the PURCHASED state and not yet acknowledged; pending and
     * already acknowledged purchases are left alone. If acknowledgement returns any non-OK code,
     * the purchase is consumed instead.
     */
    private fun handleNonConsumablePurchase(purchase: Purchase) {
        if (purchase.purchaseState === Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                val acknowledgePurchaseResponseListener =
                    AcknowledgePurchaseResponseListener { billingResult ->
                        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                            consume(purchase)
                        } else {
                            Log.i("TAG", "Acknowledge: ")
                        }
                    }
                billingClient.acknowledgePurchase(
                    acknowledgePurchaseParams.build(),
                    acknowledgePurchaseResponseListener
                )
            }
        }
    }

    /**
     * Consumes by purchase token. The completion callback discards both its arguments.
     */
    private fun consume(purchase: Purchase) {
        val consumeParams =
            ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        billingClient.consumeAsync(consumeParams) { _, _ -> }
    }

    /**
     * After a disconnect, the launch runnables return early until a later setup succeeds. Nothing
     * in this class restarts the connection.
     */
    override fun onBillingServiceDisconnected() {
        serviceBound = false
    }

    /**
     * Listeners are notified only on an OK result. A failed setup leaves serviceBound false and
     * sends no callback.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            serviceBound = true
            for (billingStateListener in requestTokenBillingListener.values) {
                billingStateListener.onReady()
            }
        }
    }

    /**
     * Logs the inputs and posts a QuerySkuDetailsTask to the handler, to run one second later.
     */
    fun querySkuDetails(
        requestToken: Int,
        skuList: ArrayList<String>,
        type: String,
        isFromGetDetailFunc: Boolean
    ) {
        Log.e("SkuList", skuList.toString())
        Log.e("type", type)
        Log.e("request token", requestToken.toString())
        handler.postDelayed(QuerySkuDetailsTask(this, skuList, type, requestToken), 1000)
    }

    /**
     * After one second on the main thread, and only if the service is bound and productId is not
     * empty, builds a single-product query on a new thread. If the service is unbound at that
     * moment, the request is dropped without any callback.
     */
    fun getProductDetails(requestToken: Int, productId: String, purchaseType: String) {
        Log.e("ProductID ", productId)
        Log.e("type", purchaseType)
        Log.e("request token", requestToken.toString())
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (serviceBound) {
                    if (productId.isNotEmpty()) {
                        Thread(object : Runnable {
                            override fun run() {
                                val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                                    .setProductList(
                                        ImmutableList.of(
                                            QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(productId)
                                                .setProductType(purchaseType)
                                                .build()
                                        )
                                    )
                                    .build()
                                billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                                    object : ProductDetailsResponseListener {
                                        override fun onProductDetailsResponse(
                                            billingResult: BillingResult?,
                                            productDetailsList: MutableList<ProductDetails>
                                        ) {
                                            // A null result or an empty list ends here without a
                                            // callback. On success only element 0 is used, which
                                            // matches the single product that was requested, and
                                            // the purchase flow is started after another
                                            // one-second delay.
                                            if (billingResult?.responseCode == BillingClient.BillingResponseCode.OK
                                                && productDetailsList.isNotEmpty()
                                            ) {
                                                Log.i("TAG", "product: $productDetailsList");
                                                requestProductPurchase(
                                                    requestToken, productDetailsList[0], purchaseType
                                                );
                                            }
                                        }
                                    });
                            }

                        }).start()
                    }
                }
            }
        }, 1000)
    }

    /**
     * Starts a flow for a SkuDetails product. If the service is unbound when the runnable runs, it
     * returns without a callback.
     */
    fun requestPurchase(requestToken: Int, skuDetails: SkuDetails, purchaseType: String) {
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (!serviceBound) {
                    return
                }
                try {
                    val builder = BillingFlowParams.newBuilder()
                    builder.setSkuDetails(skuDetails)
                    // launchBillingFlow returns at once. Its code only says whether the flow
                    // started; the purchase outcome arrives later in onPurchasesUpdated.
                    val br = billingClient.launchBillingFlow(hostActivity, builder.build())
                    // A non-OK launch code goes to onPurchaseError, but only if a listener is
                    // still registered under this token.
                    if (br.responseCode != BillingClient.BillingResponseCode.OK) {
                        if (requestTokenBillingListener.containsKey(requestToken)) {
                            val billingStateListener: BillingStateListener =
                                requestTokenBillingListener[requestToken]!!
                            billingStateListener.onPurchaseError(br.responseCode)
                        }
                    }
                } catch (e: Exception) {
                    AndroidLogger.logException(e.message)
                }
            }
        }, 1000)
    }

    fun requestProductPurchase(
        requestToken: Int,
        productDetails: ProductDetails,
        purchaseType: String
    ) {
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (!serviceBound) {
                    return
                }
                try {
                    // The loop keeps the last offer's token. For offers [a, b, c] the flow uses c;
                    // when subscriptionOfferDetails is null, the token stays empty.
                    var offerToken: String = ""
                    productDetails.subscriptionOfferDetails?.let {
                        for (f in it) {
                            offerToken = f.offerToken
                        }
                    }
                    // An empty token takes the second branch, which builds the params without
                    // setOfferToken.
                    val params: List<BillingFlowParams.ProductDetailsParams> =
                        if (!TextUtils.isEmpty(offerToken)) listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .setOfferToken(offerToken)
                                .build()
                        ) else listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                        )

                    val billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(params)
                        .build()

                    val br = billingClient.launchBillingFlow(hostActivity, billingFlowParams)
                    // Errors are routed only to the listener for this token, not to the current
                    // listener used for purchase updates.
                    if (br.responseCode != BillingClient.BillingResponseCode.OK) {
                        if (requestTokenBillingListener.containsKey(requestToken)) {
                            val billingStateListener: BillingStateListener =
                                requestTokenBillingListener[requestToken]!!
                            billingStateListener.onPurchaseError(br.responseCode)
                        }
                    }
                } catch (e: Exception) {
                    AndroidLogger.logException(e.message)
                }
            }
        }, 1000)
    }

    /**
     * Posts a ConsumePurchaseTask to run one second later.
     */
    fun consumePurchase(requestToken: Int, purchase: Purchase) {
        handler.postDelayed(ConsumePurchaseTask(this, purchase, requestToken), 1000)
    }

    /**
     * Posts a RequestGetPurchasesTask one second later. The owned purchases come back through
     * sendGetPurchasesResultInCallback.
     */
    fun requestGetPurchases(
        requestToken: Int,
        purchaseType: String
    ) {
        handler.postDelayed(RequestGetPurchasesTask(this, purchaseType, requestToken), 1000)
    }

    /**
     * Converts the purchases into CustomSku entries, then posts the delivery task to the
     * main-looper handler with no delay.
     */
    internal fun sendGetPurchasesResultInCallback(
        requestToken: Int,
        purchasesList: List<Purchase>
    ) {
        val skuList = getSkuListFromProductIdList(
            purchasesList
        )
        handler.post(
            SendGetPurchasesResultInCallbackTask(
                this,
                requestToken,
                skuList
            )
        )
    }
    /**
     * The task is built from the purchase type only; the request token is not handed to it.
     */
    fun requestGetSubsPurchasesAll(requestToken: Int, purchaseType: String){
        handler.postDelayed(RequestGetSubsPurchasesAllTask(this, purchaseType), 1000)
    }

    /**
     * Queries owned purchases of the given type and passes each one returned with an OK result to
     * the current listener.
     */
    internal fun queryPurchase(type: String): Boolean {
        val queryPurchaseBuilder =
            QueryPurchasesParams.newBuilder().setProductType(type)
        var isActiveSubscriptionFound = false
        billingClient.queryPurchasesAsync(queryPurchaseBuilder.build(),
            object : PurchasesResponseListener {
                override fun onQueryPurchasesResponse(
                    billingResult: BillingResult,
                    arrayPurchasedItem: MutableList<Purchase>
                ) {
                    // An OK result with an empty list, or any non-OK result, is ignored.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && arrayPurchasedItem.size > 0) {
                        try {
                            val listPurchasedSize: Int = arrayPurchasedItem.size
                            for (i in 0 until listPurchasedSize) {
                                isActiveSubscriptionFound = true
                                if (billingListener != null) {
                                    billingListener!!.onPurchase(arrayPurchasedItem[i])
                                }
                            }
                        } catch (e: JSONException) {
                            L.e(e)
                        }
                    }
                }
            })
        return isActiveSubscriptionFound
    }

    /**
     * Each non-null purchase becomes a CustomSku holding only its first product ID and two empty
     * strings. For example, purchases with products [x] and [y, z] give entries for x and y. An
     * exception stops the loop, and the entries collected so far are returned.
     */
    private fun getSkuListFromProductIdList(purchases: List<Purchase>): List<CustomSku> {
        val skuList: MutableList<CustomSku> = ArrayList()
        try {
            for (purchase in purchases) {
                if (purchase != null) {
                    val productId: String = purchase.products.get(0)
                    skuList.add(CustomSku(productId, "", ""))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return skuList
    }

    /**
     * Replaces the subscription identified by oldPurchaseToken with the given SkuDetails product,
     * charging the prorated price immediately. A non-OK launch code goes to the token's listener.
     */
    fun requestUpgradePurchase(
        requestToken: Int,
        oldPurchaseToken: String,
        skuDetails: SkuDetails
    ) {
        handler.postDelayed(object : Runnable {
            override fun run() {
                val updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldSkuPurchaseToken(oldPurchaseToken)
                    .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE)
                    .build()
                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .setSubscriptionUpdateParams(updateParams)
                    .build()
                val billingResult = billingClient.launchBillingFlow(hostActivity, billingFlowParams)
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    if (requestTokenBillingListener.containsKey(requestToken)) {
                        val billingStateListener: BillingStateListener =
                            requestTokenBillingListener[requestToken]!!
                        billingStateListener.onPurchaseError(billingResult.responseCode)
                    }
                }
            }
        }, 1000)
    }

    /**
     * The ProductDetails form of the subscription replacement, using the same immediate
     * prorated-charge mode.
     */
    fun requestUpgradeProductPurchase(
        requestToken: Int,
        oldPurchaseToken: String,
        productDetails: ProductDetails
    ) {
        handler.postDelayed(object : Runnable {
            override fun run() {
                val updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(oldPurchaseToken) // Old subscription token.
                    .setReplaceProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE)
                    .build()
                // As in requestProductPurchase, the last offer's token wins. Here setOfferToken is
                // called on every path.
                var offerToken: String = ""
                productDetails.subscriptionOfferDetails?.forEach {
                    offerToken = it.offerToken
                }
                val productDetailsParamsList = listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        // Product details obtained from querying the Google Play Billing library.
                        .setProductDetails(productDetails)
                        // Offer token is for retrieving the applicable pricing phases for the new
                        // product details.
                        .setOfferToken(offerToken)
                        .build()
                )

                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .setSubscriptionUpdateParams(updateParams)
                    .build()
                val billingResult = billingClient.launchBillingFlow(hostActivity, billingFlowParams)
                // Success is not reported here; it arrives later through onPurchasesUpdated.
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    if (requestTokenBillingListener.containsKey(requestToken)) {
                        val billingStateListener: BillingStateListener =
                            requestTokenBillingListener[requestToken]!!
                        billingStateListener.onPurchaseError(billingResult.responseCode)
                    }
                }
            }
        }, 1000)
    }
}
