/*
 * Drives the first screen. onCreate registers for billing answers and asks the store for in-app
 * purchases, which onGetPurchases merges into InAppItemsBean. Each onResume calls the start
 * endpoint, stores the user and client in AppSession and the theme in SharedPref, then lists the
 * topics. Tapping a topic records its slug in SharedPref and opens ThreadListActivity with the
 * topic's title and settings.
 */
package com.obvomex.ObvoMex.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.gson.Gson
import com.obvomex.ObvoMex.AppSession
import com.obvomex.ObvoMex.InAppItemsBean
import com.obvomex.ObvoMex.R
import com.obvomex.ObvoMex.api.model.response.Response
import com.obvomex.ObvoMex.api.model.response.StartResponse
import com.obvomex.ObvoMex.api.model.response.ThreadTopic
import com.obvomex.ObvoMex.billing.BillingStateListener
import com.obvomex.ObvoMex.billing.CustomSku
import com.obvomex.ObvoMex.data.RestContext
import com.obvomex.ObvoMex.ui.activity.MsgBoard.BookmarksActivity
import com.obvomex.ObvoMex.ui.activity.MsgBoard.ThreadListActivity
import com.obvomex.ObvoMex.utils.ActionBarUtils
import com.obvomex.ObvoMex.utils.AppUtils
import com.obvomex.ObvoMex.utils.OnResultListener
import com.obvomex.ObvoMex.utils.SharedPref

/**
 * The start: signs in, loads the client settings and the topics, restores the store's purchases,
 * and opens the topic the user taps, or the bookmarks.
 */
class LauncherActivity : BaseActivity(), BillingStateListener {
    /**
     * Keys this screen's listener in Billing; requestGetPurchases and removeListener must get the
     * same value.
     */
    private val billingManagerRequestToken = hashCode()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)
        AppUtils.addToolBar(this)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        ActionBarUtils.setCustomHeaderCenterTitle(this, getString(R.string.topics), true)
        findViewById<TextView>(R.id.btn_bookmarks).setOnClickListener {
            startActivity(Intent(this, BookmarksActivity::class.java))
        }
        billing.addListener(billingManagerRequestToken, this)
        // Requested once per creation, not on each resume.
        billing.requestGetPurchases(billingManagerRequestToken, BillingClient.ProductType.INAPP)
    }

    /** Loads again on every return, so a topic unlocked meanwhile opens unlocked. */
    override fun onResume() {
        super.onResume()
        RestContext.StartApi(object : OnResultListener<Response> {
            override fun onResult(result: Response?) {
                // The cast holds because RestContext always answers StartApi with a StartResponse,
                // even on failure.
                val start = result as StartResponse
                // On failure, AppSession keeps whatever the previous successful load stored, if
                // there was one.
                if (!start.isSuccess) {
                    showResponseError(start)
                    return
                }
                AppSession.getInstance().mainUser = start.user
                AppSession.getInstance().obvoMexClient = start.client
                SharedPref.getInstance(this@LauncherActivity).mainThemeInfoObject = start.theme
                findViewById<TextView>(R.id.tv_user).text = start.user?.username
                val topics = start.topics
                val lvTopics = findViewById<ListView>(R.id.lv_topics)
                // Premium topics get a suffix; each item's position matches its index in topics,
                // which the click handler relies on.
                lvTopics.adapter = ArrayAdapter(this@LauncherActivity, android.R.layout.simple_list_item_1,
                    topics.map { if (it.topicSettings?.premium == true) "${it.title} (premium)" else it.title })
                // The handler captures this load's list, so a later resume replaces the adapter
                // and the handler together.
                lvTopics.setOnItemClickListener { _, _, position, _ -> openTopic(topics[position]) }
            }
        })
    }

    private fun openTopic(topic: ThreadTopic) {
        // The slug travels through SharedPref, not through the intent.
        SharedPref.getInstance(this).slugValue = topic.slug
        // topicSettings is sent as Gson JSON; a topic without settings sends the text null.
        startActivity(Intent(this, ThreadListActivity::class.java)
            .putExtra(getString(R.string.title), topic.title)
            .putExtra(getString(R.string.topic_settings), Gson().toJson(topic.topicSettings)))
    }

    override fun onGetPurchases(purchasedItems: HashMap<String, CustomSku>?) {
        // putAll adds entries and overwrites them by product id but never removes any, so items no
        // longer reported by the store stay in the map.
        purchasedItems?.let { InAppItemsBean.getInstance().purchasedItems.putAll(it) }
    }

    override fun onDestroy() {
        // Removed so that later answers for this token find no listener.
        billing.removeListener(billingManagerRequestToken)
        super.onDestroy()
    }

    override fun onReady() {}

    override fun onPurchase(purchase: Purchase?) {}

    override fun onPurchaseError(error: Int) {}

    override fun onPurchaseConsumeError(error: Int) {}

    override fun onPurchaseConsumed(purchase: Purchase?) {}

    override fun onSkuDetails(skuDetailsList: List<SkuDetails>?) {}

    override fun onProductDetails(productDetails: List<ProductDetails>?) {}
}
