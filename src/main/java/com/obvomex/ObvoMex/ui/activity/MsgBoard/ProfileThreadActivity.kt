/*
 * Shows the threads of the user named in the intent's "username" extra as a paged list. Page 1
 * shows a progress dialog and, when it has rows, builds the adapter. The adapter's load-more
 * callback asks for each further page, whose rows are appended. The request goes through
 * ThreadListCallback, which hands the response to ThreadListResultRunnable, and that runnable
 * writes totalPages and totalCount back here. Tapping a thread opens TempCommentActivity unless
 * its topic is premium, locked and written by someone else; then the card's unlock type picks a
 * coin, level, purchase or VIP dialog. Billing callbacks are registered under this activity's hash
 * code and read the topicSettings saved by the last tap.
 */
package com.obvomex.ObvoMex.ui.activity.MsgBoard

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.obvomex.ObvoMex.AppDelegate
import com.obvomex.ObvoMex.AppSession
import com.obvomex.ObvoMex.InAppItemsBean
import com.obvomex.ObvoMex.R
import com.obvomex.ObvoMex.api.model.response.MainUser
import com.obvomex.ObvoMex.api.model.response.OtherThreads
import com.obvomex.ObvoMex.api.model.response.Response
import com.obvomex.ObvoMex.api.model.response.ShareCountResponse
import com.obvomex.ObvoMex.api.model.response.TopicSettings
import com.obvomex.ObvoMex.api.model.response.obvomex.AccessControlBean
import com.obvomex.ObvoMex.api.model.response.obvomex.NewsFeedItem
import com.obvomex.ObvoMex.billing.BillingStateListener
import com.obvomex.ObvoMex.billing.CustomSku
import com.obvomex.ObvoMex.data.RestContext
import com.obvomex.ObvoMex.ecourse.util.showToast
import com.obvomex.ObvoMex.ui.WrapContentLinearLayoutManager
import com.obvomex.ObvoMex.ui.activity.BaseActivity
import com.obvomex.ObvoMex.ui.activity.DialogActivity
import com.obvomex.ObvoMex.ui.adapter.ProfileThreadListingAdapter
import com.obvomex.ObvoMex.ui.widget.RobotoMediumTextView
import com.obvomex.ObvoMex.utils.AppUtils
import com.obvomex.ObvoMex.utils.ContentAccessUtil
import com.obvomex.ObvoMex.utils.GoogleAnalyticsProvider
import com.obvomex.ObvoMex.utils.OnResultListener
import com.obvomex.ObvoMex.utils.SharedPref
import com.obvomex.ObvoMex.utils.StringUtils

class ProfileThreadActivity : BaseActivity(), BillingStateListener {

    /**
     * Stays empty until the intent extra is read, and is then reused for every page request and
     * for the unlock reload.
     */
    var username: String = ""
    lateinit var rvProfileThreads: RecyclerView
    lateinit var tvEmptyLabel: TextView
    private lateinit var ivBack: ImageView
    /**
     * Counts from 1. Load-more increments it and an unlock result resets it to 1.
     */
    private var currentPage = 1
    /**
     * Overwritten from every successful response by ThreadListResultRunnable, and read by the
     * load-more check in setAdapter.
     */
    var totalPages: Int = 0
    internal var totalCount: Int = 0
    /**
     * Stays null until a page-1 response has at least one thread, so appending later pages relies
     * on page 1 having returned rows.
     */
    internal var profileThreadListingAdapter: ProfileThreadListingAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_thread)
        setUpToolBar()
        // The token is this activity's hashCode, the same value passed to querySkuDetails and to
        // removeListener in onDestroy, so billing results are routed back here.
        billing.addListener(billingManagerRequestToken, this)
        init()
    }

    private fun init() {
        rvProfileThreads = findViewById(R.id.rv_threads_profile)
        rvProfileThreads.setLayoutManager(WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false))

        tvEmptyLabel = findViewById(R.id.tv_empty_label)
        ivBack = findViewById(R.id.iv_back)
        ivBack.setOnClickListener { finish() }
        // Without a username extra no request is made and the list is never filled.
        if (intent != null && intent.hasExtra("username")) {
            username = intent.getStringExtra("username")!!
            callThreadListApi(currentPage, username)
        }
    }

    private fun setUpToolBar() {
        val toolbar = findViewById<Toolbar>(R.id.user_thread_toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            // The header colour is a colour string from the client config, turned into an int by
            // Color.parseColor.
            val appColor = android.graphics.Color.parseColor(AppSession.getInstance().obvoMexClient.main_feed_header_theme_color)
            actionBar.setBackgroundDrawable(ColorDrawable(appColor))
        }
        AppUtils.changeHeaderImageViewTintColor(this, findViewById(R.id.iv_back))

        AppUtils.changeHeaderTextColorFromApi(this, findViewById(R.id.tv_title))
        findViewById<RobotoMediumTextView>(R.id.tv_title).setText(getString(R.string.threads))
    }

    /**
     * Only page 1 shows the blocking dialog, and the runnable dismisses it only for a page-1
     * result. The page number travels in the callback so the result knows whether to build the
     * list or append to it.
     */
    fun callThreadListApi(page: Int, username: String) {
        if (page == 1) {
            showProgressDialog(R.string.dialog_progress_title)
        }
        profileThreadListingAdapter?.setLoading()
        RestContext.ProfileThreadListApi(username, page, ThreadListCallback(this, page))
    }

    /**
     * Takes the old size before addAll so the insert range covers exactly the new rows. For
     * example, 10 existing rows and 10 new ones notify an insert at position 10 with a count of
     * 10.
     */
    internal fun addDataToAdapter(newData: ArrayList<OtherThreads>) {

        runOnUiThread {
            val topicThreadsSize: Int = profileThreadListingAdapter!!.otherThreads.size
            profileThreadListingAdapter!!.otherThreads.addAll(newData)
            profileThreadListingAdapter!!.setLoaded()

            profileThreadListingAdapter!!.notifyItemRangeInserted(topicThreadsSize, newData.size)
        }
    }

    /**
     * Set on each thread tap. The billing callbacks read it to find the card whose product was
     * queried or bought.
     */
    var topicSettings: TopicSettings? = null
    var shareCountResponse: ShareCountResponse? = null

    internal fun setAdapter(list: ArrayList<OtherThreads>) {
        // The load-more callback only advances while currentPage < totalPages. With 3 pages it
        // fetches pages 2 and 3, then stops.
        profileThreadListingAdapter = ProfileThreadListingAdapter(list, this, totalCount, {
            if (currentPage < totalPages) {
                currentPage++
                callThreadListApi(currentPage, username)
            }
        }, { p, threadlist ->
            val thread_slug: String? = threadlist[p].slug
            // Overwrites the shared topicSettings even when the thread opens directly, so later
            // billing callbacks refer to the most recently tapped thread.
            topicSettings = threadlist[p].topic?.topicSettings
            if (thread_slug != null) {
                // True when the signed-in user wrote the thread, which skips the lock check.
                val areYouSure = AppSession.getInstance().mainUser.username == threadlist[p].user?.username
                // The lock applies only when premium is exactly true and unlocked is exactly
                // false. A null in either field opens the thread directly.
                if (topicSettings?.premium == true && topicSettings?.unlocked == false && !areYouSure) {
                    // If the topic has no card, the tap does nothing.
                    topicSettings?.card?.let {
                        userHasAccess(it)
                    }
                } else {
                    startActivity(Intent(this@ProfileThreadActivity, TempCommentActivity::class.java).apply {
                        putExtra(getString(R.string.thread_slug), thread_slug)
                    })
                }
            }
        })
        rvProfileThreads.adapter = profileThreadListingAdapter
    }

    /**
     * Sends one share for the slug. A null reply, a reply of another type, or an unsuccessful one
     * shows a toast, and success changes nothing here.
     */
    fun incShareCount(threadSlug: String) {
        RestContext.ShareCountApi(threadSlug, object : OnResultListener<Response> {
            override fun onResult(clientResponse: Response?) {
                shareCountResponse = clientResponse as? ShareCountResponse
                if (shareCountResponse == null || !shareCountResponse!!.isSuccess) {
                    showToast(this@ProfileThreadActivity, "Something went wrong", Toast.LENGTH_SHORT);
                    return
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // An unlock result reloads page 1, which builds a fresh adapter, and paging starts over.
        if (resultCode == DialogActivity.RESULT_UNLOCKED) {
            currentPage = 1
            callThreadListApi(currentPage, username)
        }
    }

    /**
     * A guest opening an age- or gender-restricted item gets the result of
     * checkGuestUserWithWarning() and no unlock flow. Otherwise each handled type acts only when
     * checkGuestUserWithWarning() returns true and then returns false, and unknown types return
     * true. The caller in setAdapter ignores the result.
     */
    private fun userHasAccess(item: NewsFeedItem): Boolean {
        val mainUser: MainUser = AppSession.getInstance().getMainUser()
        if (mainUser.isGuest && item.isRestrictedByAgeOrGender) {
            return checkGuestUserWithWarning()
        }
        // The saved news feed item is removed before any unlock flow starts.
        SharedPref.getInstance(this).removeSavedNewsFeedItem()
        // 1 unlocks with coins, 3 by user level, 6 and 11 open the in-app purchase popup, 2 and 8
        // show the VIP dialog, 4, 7 and 10 show it with the card attached, and 9 shows the
        // subscription start date.
        when (item.getUnlockType()) {
            1 -> {
                if (checkGuestUserWithWarning()) {
                    ContentAccessUtil.unlockCoinCard(this, AccessControlBean.from(item))
                }
            }
            3 -> {
                val levelStr =
                    if (AppSession.getInstance().obvoMexClient != null && !StringUtils.isBlank(AppSession.getInstance().obvoMexClient.coins_name)) AppSession.getInstance().obvoMexClient.coins_name else "Level"
                if (checkGuestUserWithWarning()) {
                    ContentAccessUtil.unlockUserLevelCard(this, AccessControlBean.from(item))
                }
            }
            6 -> {
                if (checkGuestUserWithWarning()) {
                    val sku: CustomSku? = item.getSku()
                    Log.e("sku", sku.toString())
                    // With no sku on the card, the product details are queried again.
                    // onProductDetails then stores the sku on the card but does not open the
                    // popup.
                    if (sku == null) {
                        fetchSkuDetailAgain()
                    } else {
                        ContentAccessUtil.openVipPopUpForInAppPurchase(this, AccessControlBean.from(item))
                    }
                }
            }
            11 -> {
                if (checkGuestUserWithWarning()) {
                    ContentAccessUtil.openVipPopUpForInAppPurchase(this, AccessControlBean.from(item))
                }
            }
            2, 8 ->
                if (checkGuestUserWithWarning()) {
                    // Types 2 and 8 pass no card, only the user's VIP state.
                    val dialogBuilder = DialogActivity.Builder(this)
                    dialogBuilder
                        .vipPopUpType(
                            AppSession.getInstance().getMainUser().isObvoMexVip
                        )
                        .dimBackground(true)
                        .enableCloseButton(true)
                        .show()
                }
            4, 7, 10 -> {
                if (checkGuestUserWithWarning()) {
                    // The card goes to DialogActivity under the "access_control_bean" key.
                    val bundle = Bundle()
                    bundle.putParcelable("access_control_bean", AccessControlBean.from(item))
                    val dialogBuilder = DialogActivity.Builder(this)
                    dialogBuilder
                        .vipPopUpType(
                            AppSession.getInstance().getMainUser().isObvoMexVip
                        )
                        .dimBackground(true)
                        .withExtras(bundle)
                        .enableCloseButton(true)
                        .show()
                }
            }
            9 -> {
                if (checkGuestUserWithWarning()) {
                    val subscriptionStartDate =
                        AppSession.getInstance().obvoMexClient
                            .subscription_controls.fixed_price_start_date
                    val builder =
                        AlertDialog.Builder(this@ProfileThreadActivity).setMessage("Your VIP Subscription will begin on " + subscriptionStartDate)

                            .setNeutralButton(
                                R.string.button_ok
                            ) { dialog, _ -> dialog.dismiss() }
                    val dialog = builder.create()
                    dialog.show()
                    // AlertDialog creates its buttons only once shown, so the neutral button is
                    // tinted after show().
                    val button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                    if (button != null) {
                        button.setTextColor(AppUtils.getObvomexPrimaryColorCms(this@ProfileThreadActivity))
                    }
                }
            }
            else -> return true
        }
        return false
    }

    private var isFetchingSkuDetailAgain = false
    private val billingManagerRequestToken = hashCode()
    /**
     * Grows over the activity's life without duplicates, and each query re-sends every id
     * collected so far. For example, tapping card A and then card B queries [A, B].
     */
    private val arrayListProductIdNotHavingSku = ArrayList<String>()

    private fun fetchSkuDetailAgain() {
        isFetchingSkuDetailAgain = true
        topicSettings?.card?.productId?.let { if (it !in arrayListProductIdNotHavingSku) arrayListProductIdNotHavingSku.add(it) }
        billing.querySkuDetails(
            billingManagerRequestToken,
            arrayListProductIdNotHavingSku,
            BillingClient.SkuType.INAPP,
            AppSession.getInstance().obvoMexClient.subscription_controls.isFixed_price_enabled()
        )
    }

    override fun onDestroy() {
        // The listener is removed before super so no billing callback reaches a destroyed
        // activity.
        billing.removeListener(billingManagerRequestToken)
        super.onDestroy()
    }

    override fun onReady() {
        // An empty list matches no sku, so this only runs the purchased-flag check for the current
        // card.
        val skusList: List<ProductDetails> = ArrayList()
        onProductDetails(skusList)
    }

    override fun onPurchase(purchase: Purchase?) {
        if (purchase != null) {
            // Only the first product of the purchase is checked.
            val sku = purchase.products[0]
            if (!StringUtils.isBlank(sku)) {
                val accessControlBean = AccessControlBean.from(topicSettings?.card)
                // Analytics, the success broadcast and finish() happen only when the bought
                // product is the current card's Android product id.
                if (accessControlBean != null && sku == accessControlBean.getAndroidProductId()) {
                    val localIntent = Intent("user_product_purchase_success").apply {
                        putExtra("purchase_product_id", sku)
                    }

                    AppDelegate.getInstance().googleAnalyticsProvider
                        .sendGAEvent(
                            GoogleAnalyticsProvider.PURCHASE_INTENT_LINKS_CATEGORY,
                            GoogleAnalyticsProvider.PURCHASE_INTENT_LINKS_ACTION_CARD,
                            accessControlBean.getTitle()
                        )

                    AppDelegate.getInstance().analyticsProvider.recordChargedEvent(
                        AppUtils.getChargedDetail(
                            accessControlBean.getProductSku().priceAmount,
                            accessControlBean.getProductSku().price_currency_code,
                            "Android Play Store",
                            purchase.orderId
                        ),
                        AppUtils.getItemDetail(
                            "Feed Card Purchase",
                            accessControlBean.getTitle(),
                            1,
                            null
                        )
                    )
                    applicationContext.sendBroadcast(
                        localIntent
                    )
                    finish()
                }
                // Runs for any non-blank sku, including one that does not belong to the current
                // card.
                ContentAccessUtil.addToUnlockContent(sku, accessControlBean)
            }
        }
    }

    override fun onPurchaseError(i: Int) {
        showWarningDialog(getString(R.string.inapp_purchase_product_error))
    }

    override fun onPurchaseConsumed(purchase: Purchase?) {
        //not needed
    }


    override fun onPurchaseConsumeError(i: Int) {
        //not needed here
    }

    override fun onGetPurchases(customSkuMap: HashMap<String?, CustomSku>?) {
        //not needed here
    }

    override fun onSkuDetails(list: MutableList<out SkuDetails>?) {
        TODO("Not yet implemented")
    }

    /**
     * Copies the matching CustomSku onto the tapped card and onto the AccessControlBean made from
     * it. Any exception, including a null converted list reaching !!, is printed and the rest of
     * the method is skipped.
     */
    override fun onProductDetails(list: List<ProductDetails?>?) {
        try {
            val customSkuList: List<CustomSku>? = AppUtils.getCustomSkuFromProductDetails(list)
            val productId: String? =
                topicSettings?.card?.productId
            for (customSku in customSkuList!!) {
                if (customSku.sku == productId) {
                    topicSettings?.card?.sku = customSku
                    AccessControlBean.from(topicSettings?.card).productSku = customSku
                }
            }

            //if this topic's purchased product is purchased by user, then set purcahsed true
            val purchasedItemsMap = InAppItemsBean.getInstance().purchasedItems
            // Marks the card purchased when its product id is a key in the purchased items map.
            if (topicSettings?.card?.productId != null && productId != null && purchasedItemsMap.containsKey(
                    productId
                )
            ) {
                topicSettings?.card?.setPurchased(true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
