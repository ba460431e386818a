/*
 * Shows the user's bookmarked threads as cards and handles what each card offers: opening the
 * thread, opening the author's profile, sharing, removing the bookmark and unlocking premium topic
 * cards. onBindViewHolder fills each row through BookmarkViewHolder.bind and asks the listener for
 * more rows when the last one is bound. A tap on a row stores that thread's topic settings in the
 * shared topicSettings field, then either opens the thread or hands the card to userHasAccess,
 * which picks an unlock flow by unlock type. The billing callbacks (onProductDetails, onPurchase)
 * later read the card from that same field, so they act on whichever row was tapped last. Removing
 * a bookmark restyles the button first, then setBookmarks either drops the row or restores the
 * button.
 */
package com.obvomex.ObvoMex.ui.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.bumptech.glide.Glide
import com.obvomex.ObvoMex.AppDelegate
import com.obvomex.ObvoMex.AppSession
import com.obvomex.ObvoMex.InAppItemsBean
import com.obvomex.ObvoMex.R
import com.obvomex.ObvoMex.api.model.response.BookmarkResponse
import com.obvomex.ObvoMex.api.model.response.GuestUser
import com.obvomex.ObvoMex.api.model.response.OtherThreads
import com.obvomex.ObvoMex.api.model.response.Response
import com.obvomex.ObvoMex.api.model.response.ThreadUser
import com.obvomex.ObvoMex.api.model.response.TopicSettings
import com.obvomex.ObvoMex.api.model.response.obvomex.AccessControlBean
import com.obvomex.ObvoMex.api.model.response.obvomex.NewsFeedItem
import com.obvomex.ObvoMex.billing.BillingStateListener
import com.obvomex.ObvoMex.billing.CustomSku
import com.obvomex.ObvoMex.data.RestContext
import com.obvomex.ObvoMex.ecourse.util.showToast
import com.obvomex.ObvoMex.ui.ApplicationPager
import com.obvomex.ObvoMex.ui.activity.BaseActivity
import com.obvomex.ObvoMex.ui.activity.DialogActivity
import com.obvomex.ObvoMex.ui.activity.ParentBaseActivity
import com.obvomex.ObvoMex.ui.fragment.BecomeVIPFragment
import com.obvomex.ObvoMex.ui.fragment.NewVipPopupFragment
import com.obvomex.ObvoMex.utils.AppUtils
import com.obvomex.ObvoMex.utils.ContentAccessUtil
import com.obvomex.ObvoMex.utils.GoogleAnalyticsProvider
import com.obvomex.ObvoMex.utils.OnResultListener
import com.obvomex.ObvoMex.utils.SharedPref
import com.obvomex.ObvoMex.utils.StringUtils

class BookmarkListAdapter(
    val context: Context,
    private val otherThreads: MutableList<OtherThreads>,
    private val onLoadMoreListener: OnLoadMoreListener?
) : RecyclerView.Adapter<BookmarkListAdapter.BookmarkViewHolder>(),BillingStateListener {
    /**
     * Overwritten on every row tap with the tapped thread's topic settings; the billing callbacks
     * and fetchSkuDetailAgain read the card from here, so all of them refer to the most recently
     * tapped row.
     */
    var topicSettings: TopicSettings? = null
    /**
     * Product ids whose details were requested again; fetchSkuDetailAgain adds ids without
     * duplicates and nothing here removes them, so each query sends every id collected so far.
     */
    private val arrayListProductIdNotHavingSku: ArrayList<String> = ArrayList()
    /**
     * The adapter instance's hash code, passed with each details query as this adapter's request
     * token.
     */
    private val billingManagerRequestToken = hashCode()
    /**
     * Set to true when fetchSkuDetailAgain sends a query.
     */
    private var isFetchingSkuDetailAgain = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookmarkViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_thread, parent, false)
        return BookmarkViewHolder(itemView)
    }

    /**
     * RecyclerView may call this many times, so with an empty list showNoBookmarks can be called
     * on each of those calls, not just once.
     */
    override fun getItemCount(): Int {
        if (otherThreads.size == 0) {
            onLoadMoreListener?.showNoBookmarks()
        }
        return otherThreads.size
    }

    override fun onBindViewHolder(holder: BookmarkViewHolder, position: Int) {
        val item = otherThreads[position]
        holder.bind(item,position)
        // Binding the last row asks for the next page; with 10 rows, binding position 9 calls
        // onLoadMore, and it is called again whenever that row is rebound.
        if (position == itemCount - 1) {
            onLoadMoreListener?.onLoadMore()
        }
    }

    inner class BookmarkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleTextView: TextView = itemView.findViewById(R.id.tv_thread_title)
        private val imgPinned: ImageView = itemView.findViewById(R.id.img_pinned)
        private val userName: TextView = itemView.findViewById((R.id.tv_usr_name))
        private val createdOn: TextView = itemView.findViewById(R.id.tv_created_on)
        private val viewCnt: TextView = itemView.findViewById(R.id.view_count)
        private val commentCnt: TextView = itemView.findViewById(R.id.comment_count)
        private val likeCnt: TextView = itemView.findViewById(R.id.like_count)
        private val btnShare: TextView = itemView.findViewById(R.id.tv_share)
        val btnBookmark: TextView = itemView.findViewById(R.id.tv_bookmark)
        private val imgAvatar: ImageView = itemView.findViewById(R.id.img_avatar)
        private val imgCardLabel: ImageView = itemView.findViewById(R.id.img_card_label)


        /**
         * Count labels compare the raw strings with "1" exactly: "1" gives "1 View", while "0" or
         * "12" gives the plural form, such as "12 Views".
         */
        fun bind(otherThreads: OtherThreads, position: Int) {
            titleTextView.text = otherThreads.title

            // Only an explicit true shows the pin; null or false hides it.
            if (otherThreads.pinned == true) {
                imgPinned.visibility = View.VISIBLE
            } else {
                imgPinned.visibility = View.GONE
            }
            userName.text = otherThreads.user?.username
            createdOn.text = otherThreads.createdAt

            if (otherThreads.viewsCount == "1") {
                viewCnt.text = otherThreads.viewsCount + " View"
            } else {
                viewCnt.text = otherThreads.viewsCount + " Views"
            }

            if (otherThreads.commentsCount == "1") {
                commentCnt.text = otherThreads.commentsCount + " Comment"
            } else {
                commentCnt.text = otherThreads.commentsCount + " Comments"
            }

            if (otherThreads.likesCount == "1") {
                likeCnt.text = otherThreads.likesCount + " Like"
            } else {
                likeCnt.text = otherThreads.likesCount + " Likes"
            }


            userName.setOnClickListener { goToProfile(otherThreads) }
            imgAvatar.setOnClickListener { goToProfile(otherThreads) }
            itemView.setOnClickListener {
                // A locked premium topic routes the tap to its card's unlock flow, unless the user
                // wrote the thread.
                topicSettings = otherThreads.topic?.topicSettings
                // The unlock path needs all of these: premium exactly true, unlocked exactly
                // false, a card present and an author whose username differs from the signed-in
                // user's. If any check fails, including when a setting is null, the tap falls
                // through to openThread. The Boolean returned by userHasAccess is ignored here.
                val card = topicSettings?.card
                if (topicSettings?.premium == true && topicSettings?.unlocked == false && card != null &&
                    AppSession.getInstance().mainUser.username != otherThreads.user?.username) {
                    userHasAccess(card)
                    return@setOnClickListener
                }
                // The thread opens with a new empty ThreadUser and an empty Bundle; its counts,
                // reaction and title come straight from the list item.
                ApplicationPager.openThread(
                    context, otherThreads.slug, otherThreads.topic?.slug,
                    ThreadUser(), Bundle(), otherThreads.staticReaction,
                    otherThreads.commentsCount, otherThreads.likesCount, otherThreads.content?.mdTitle, otherThreads.canComment, null, null
                )
            }


            // Only the bookmarked case is styled here, with the primary color and the filled icon.
            // The click handler below treats that primary text color as the sign that the thread
            // is bookmarked.
            if (otherThreads.bookmarked == true){
                btnBookmark.setTextColor( ContextCompat.getColor(context, R.color.primary_color))
                val drawable = ContextCompat.getDrawable(context, R.drawable.ic_bookmark_new)
                btnBookmark.setCompoundDrawablesWithIntrinsicBounds(drawable,null, null, null)
            }

            btnBookmark.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // The button's current text color stands in for the bookmark state. A tap when
                    // the button is not in the primary color does nothing. When it is, and both
                    // slugs exist, the button switches to black with the outline icon before the
                    // request is sent, and setBookmarks puts the primary style back if the server
                    // reports failure.
                    if (btnBookmark.currentTextColor == ContextCompat.getColor(context,R.color.primary_color)) {
                        otherThreads.slug?.let { slug ->
                            otherThreads.topic?.slug?.let { topicSlug ->

                                btnBookmark.setTextColor(context.resources.getColor(R.color.black_color))
                                val drawable = ContextCompat.getDrawable(
                                    context,
                                    R.drawable.ic_bookmark
                                )
                                btnBookmark.setCompoundDrawablesWithIntrinsicBounds(
                                    drawable,
                                    null,
                                    null,
                                    null
                                )
                                // The flag goes to the server as the string "false", which asks
                                // for the bookmark to be removed.
                                setBookmarks(topicSlug, slug, "false", position,btnBookmark)
                                return
                            }
                        }
                        // Reached only when the thread slug or the topic slug is null, since the
                        // inner block returns after sending the request.
                        showToast(context, context.getString(R.string.something_went_wrong))
                    }else{
                        return
                    }


                }
            })

            // A tap on share checks the user: a guest gets the warning and no share.
            btnShare.setOnClickListener {
                val slug = otherThreads.slug
                val url = otherThreads.construct_url
                // The cast requires the context to be a ParentBaseActivity. Sharing also needs
                // both a slug and a URL, and the share count is sent before the chooser opens.
                if ((context as ParentBaseActivity).checkGuestUserWithWarning() && slug != null && url != null) {
                    incShareCount(slug)
                    shareThread(url, slug)
                }
            }

            // The load is tied to the hosting FragmentActivity, so the context must be one; the
            // placeholder is shown until the thumbnail loads, or when the image fails or is null.
            Glide.with(context as FragmentActivity).load(otherThreads.user?.avatarThumb).placeholder(R.drawable.ic_img_placeholder).into(imgAvatar)
            // The poll match ignores case. The else branch clears the badge so a recycled view
            // that last showed a poll does not keep the icon.
            if (otherThreads.threadType.equals(("poll"), true)) {
                imgCardLabel.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_badge_poll
                    )
                )
            } else {
                imgCardLabel.setImageDrawable(null)
            }

        }

        /**
         * Sends a share-count increment for the thread; the response is received and ignored.
         */
        fun incShareCount(threadSlug: String) {
            RestContext.ShareCountApi(threadSlug, object : OnResultListener<Response> {
                override fun onResult(response: Response?) {
                }
            })
        }

        /**
         * For a guest on a card restricted by age or gender, the result is whatever the guest
         * check returns. Otherwise any saved news feed item is cleared and the card's unlockType
         * picks a flow: 4, 7 and 10 open the VIP dialog with the card's access bean; 2 and 8 open
         * it without one; 6 and 11 open the in-app purchase popup; 9 shows the subscription start
         * date; 1 and 3 open the coin and user-level unlocks. Each of these returns false. Only an
         * unlock type outside that list, such as 5, returns true, with no dialog shown.
         */
        fun userHasAccess(item: NewsFeedItem): Boolean {
            val mainUser = AppSession.getInstance().mainUser
            if (mainUser.isGuest && item.isRestrictedByAgeOrGender()) {
                return (context as ParentBaseActivity).checkGuestUserWithWarning()
            } else {
                SharedPref.getInstance(context).removeSavedNewsFeedItem()
                val unlockType: Int = item.unlockType
                if (unlockType == 4 || unlockType == 7 || unlockType == 10) {
                    if ((context as ParentBaseActivity).checkGuestUserWithWarning()) {
                        val args = Bundle()
                        args.putParcelable("access_control_bean", AccessControlBean.from(item))
                        DialogActivity.Builder(context)
                            .vipPopUpType(AppSession.getInstance().mainUser.isObvoMexVip)
                            .dimBackground(true)
                            .withExtras(args)
                            .enableCloseButton(true)
                            .show()
                    }
                    return false
                } else if (unlockType == 6) {
                    if ((context as ParentBaseActivity).checkGuestUserWithWarning()) {
                        // With unlock type 6 the purchase popup needs the card's SKU details. When
                        // the card has none, the tap only starts a new details query and shows
                        // nothing.
                        val sku: CustomSku? = item.sku
                        Log.e("sku", sku.toString())

                        // Without SKU details the product details are requested again
                        if (sku == null) {
                            fetchSkuDetailAgain()
                        } else {
                            ContentAccessUtil.openVipPopUpForInAppPurchase(context, AccessControlBean.from(item))
                        }
                    }
                    return false
                } else if (unlockType == 11) {
                    if ((context as ParentBaseActivity).checkGuestUserWithWarning()) {
                        ContentAccessUtil.openVipPopUpForInAppPurchase(context, AccessControlBean.from(item))
                    }
                    return false
                } else if (unlockType == 9) {
                    if ((context as ParentBaseActivity).checkGuestUserWithWarning()) {
                        val subscription_controlsBean =
                            AppSession.getInstance().obvoMexClient.subscription_controls
                        // The message shows the client's fixed-price start date in the text.
                        val alert = AlertDialog.Builder(context)
                            .setMessage("Your VIP Subscription will begin on ${subscription_controlsBean.fixed_price_start_date}")
                            .setNeutralButton(R.string.button_ok) { dialogInterface, _ ->
                                dialogInterface.dismiss()
                            }
                            .create()
                        // The dialog must be shown before getButton returns the neutral button,
                        // since AlertDialog creates its buttons only when it is shown; recoloring
                        // earlier would find no button.
                        alert.show()
                        //Set Alert button text color based on ObvoMex Primary Color
                        alert.getButton(AlertDialog.BUTTON_NEUTRAL)
                            ?.setTextColor(
                                AppUtils.getObvomexPrimaryColorCms(
                                    context
                                )
                            )
                    }
                    return false
                } else if (unlockType == 2 || unlockType == 8) {
                    if ((context as ParentBaseActivity).checkGuestUserWithWarning()) {
                        DialogActivity.Builder(context)
                            .vipPopUpType(AppSession.getInstance().mainUser.isObvoMexVip)
                            .dimBackground(true)
                            .enableCloseButton(true)
                            .show()
                    }
                    return false
                } else if (unlockType == 1) {
                    if ((context as ParentBaseActivity).checkGuestUserWithWarning()) {
                        ContentAccessUtil.unlockCoinCard(context, AccessControlBean.from(item))
                    }
                    return false
                } else if (unlockType == 3) {
                    if (AppSession.getInstance().obvoMexClient != null) {
                        if (!StringUtils.isBlank(AppSession.getInstance().obvoMexClient.coins_name)) {
                            AppSession.getInstance().obvoMexClient.coins_name
                        }
                    }
                    // The user-level unlock opens only when the guest check lets the user go on.
                    if ((context as ParentBaseActivity).checkGuestUserWithWarning()) {
                        ContentAccessUtil.unlockUserLevelCard(context, AccessControlBean.from(item))
                    }
                    return false
                } else return true
            }
        }

        /**
         * Adds the product id of the card in topicSettings to the id list. That card is the one
         * just tapped, because the click handler sets topicSettings before calling userHasAccess.
         * It then asks the BaseActivity's billing object for in-app product details for every
         * listed id, together with the client's fixed-price setting. The context must be a
         * BaseActivity for the cast to succeed.
         */
        private fun fetchSkuDetailAgain() {


            isFetchingSkuDetailAgain = true
            topicSettings?.card?.productId?.let { if (it !in arrayListProductIdNotHavingSku) arrayListProductIdNotHavingSku.add(it) }
            (context as BaseActivity).billing.querySkuDetails(
                billingManagerRequestToken,
                this@BookmarkListAdapter.arrayListProductIdNotHavingSku,
                BillingClient.ProductType.INAPP, AppSession.getInstance()
                    .obvoMexClient.subscription_controls.isFixed_price_enabled
            )
        }

    }

    /**
     * The response must be a BookmarkResponse for the cast to succeed. On success, the thread is
     * removed from the list that backs the adapter, which also changes what getItemCount reports.
     * For example, with rows [a, b, c], a tap on c at position 2 and a earlier removal of a, c is
     * found at index 1 and removed there. On failure a toast is shown, and the button gets its
     * primary style back so a later tap can try again.
     */
    fun setBookmarks(topicSlug: String, threadSlug: String, isBookmark: String, position: Int,btnBookmark: TextView) {

            RestContext.bookmarkThread(topicSlug, threadSlug, isBookmark, object : OnResultListener<Response> {

                override fun onResult(response: Response?) {

                    if ((response as BookmarkResponse).isSuccess) {
                        // The row is found again by its slug, as earlier replies may have moved it
                        // from the position it had at the tap; one already gone is skipped.
                        val index = otherThreads.indexOfFirst { it.slug == threadSlug }
                        if(index >= 0){
                            otherThreads.removeAt(index)
                            notifyItemRemoved(index)
                            // The full refresh rebinds the remaining rows at their new positions.
                            notifyDataSetChanged()
                        }

                    } else {
                        showToast(context, "Something went wrong", Toast.LENGTH_SHORT)
                        btnBookmark.setTextColor( ContextCompat.getColor(context, R.color.primary_color))
                        val drawable = ContextCompat.getDrawable(context, R.drawable.ic_bookmark_new)
                        btnBookmark.setCompoundDrawablesWithIntrinsicBounds(drawable,null, null, null)
                    }
                }
            })
    }

    /**
     * When profile access is limited to VIP members and the user is not a VIP member, a VIP popup
     * opens instead. The new or the older popup fragment is used depending on whether the new
     * subscription flag is on. Otherwise a GuestUser holding only the author's id and username is
     * passed as the profile bundle. A null main user leads to nothing.
     */
    fun goToProfile(otherThread: OtherThreads) {
        val mainUser = AppSession.getInstance().mainUser
        if (mainUser != null) {
            if (AppUtils.isAccessToUserProfileToVip()) {
                if (!mainUser.isObvoMexVip) {
                    DialogActivity.Builder(context)
                        .fragmentClass(if (AppUtils.isNewSubscriptionEnable()) NewVipPopupFragment::class.java else BecomeVIPFragment::class.java)
                        .dimBackground(true).enableCloseButton(true).show()
                    return
                }
            }
            val user = GuestUser()
            user.set_id(otherThread.user?.id)
            user.setUsername(otherThread.user?.username)
            ApplicationPager.openProfile(context, user.toBundle())
        }
    }

    /**
     * An empty details list matches no SKU, so when billing is ready only the purchased-items
     * check in onProductDetails runs for the current card.
     */
    override fun onReady() {
        onProductDetails(ArrayList())
    }

    override fun onPurchaseError(errorCode: Int) {
        (context as ParentBaseActivity).showWarningDialog(context.getString(R.string.inapp_purchase_product_error))
    }

    /**
     * Only the first product of the purchase is used. When it matches the Android product id of
     * the last tapped card, analytics get a purchase event and a charged event priced from the
     * card's SKU. A success broadcast carrying the product id is then sent, and the hosting
     * activity is finished. The id is then added to unlocked content whether or not it matched,
     * together with the card's access bean.
     */
    override fun onPurchase(purchase: Purchase?) {
        if (purchase != null && !StringUtils.isBlank(purchase.products[0])) {
            val productId = purchase.products[0]
            val accessControlBean = AccessControlBean.from(topicSettings?.card)
            if (accessControlBean != null && productId == accessControlBean.androidProductId) {
                val intent = Intent("user_product_purchase_success")
                intent.putExtra("purchase_product_id", productId)
                AppDelegate.getInstance().googleAnalyticsProvider.sendGAEvent(
                    GoogleAnalyticsProvider.PURCHASE_INTENT_LINKS_CATEGORY,
                    GoogleAnalyticsProvider.PURCHASE_INTENT_LINKS_ACTION_CARD, accessControlBean.title
                )
                AppDelegate.getInstance().analyticsProvider.recordChargedEvent(
                    AppUtils.getChargedDetail(
                        accessControlBean.productSku.priceAmount,
                        accessControlBean.productSku.price_currency_code, "Android Play Store", purchase.orderId
                    ),
                    AppUtils.getItemDetail("Feed Card Purchase", accessControlBean.title, 1, null)
                )
                context.applicationContext.sendBroadcast(intent)
                (context as ParentBaseActivity).finish()
            }
            ContentAccessUtil.addToUnlockContent(productId, accessControlBean)
        }
    }

    override fun onPurchaseConsumeError(errorCode: Int) {
    }

    override fun onPurchaseConsumed(purchase: Purchase?) {
    }

    override fun onGetPurchases(purchases: java.util.HashMap<String, CustomSku>?) {
    }

    override fun onSkuDetails(skuDetailsList: List<SkuDetails>?) {
        TODO("Not yet implemented")
    }

    /**
     * Converts the returned product details to CustomSku entries and attaches the entry whose sku
     * equals the current card's product id to that card. If the in-app purchase store already
     * holds that id, the card is marked purchased. With no card, or a null product id, no entry
     * matches and nothing is marked. Any exception is printed and otherwise ignored.
     */
    override fun onProductDetails(productDetailsList: MutableList<ProductDetails>?) {
        try {
            val skuList: List<CustomSku> =
                AppUtils.getCustomSkuFromProductDetails(productDetailsList)
            val feedItemProductSku: String? = topicSettings?.card?.productId
            for (sku in skuList) {
                if (sku.sku == feedItemProductSku) {
                    this.topicSettings?.card?.sku = sku
                    val accessControlBean: AccessControlBean = AccessControlBean.from(this.topicSettings?.card)
                    accessControlBean.productSku = sku
                }
            }
            val purchasedItems: java.util.HashMap<String, CustomSku> =
                InAppItemsBean.getInstance().getPurchasedItems()
            if (feedItemProductSku != null) {
                if (purchasedItems.containsKey(feedItemProductSku)) {
                    this.topicSettings?.card?.purchased = true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }    }

    /**
     * Opens a chooser for sending the URL as plain text with request code 100. The safe cast means
     * nothing happens when the context is not an Activity. The slug parameter is not used in the
     * intent.
     */
    fun shareThread(threadUrl: String, threadSlug: String) {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, threadUrl)
        (context as? Activity)?.startActivityForResult(
            Intent.createChooser(sendIntent, "Share URL"), 100
        )
    }


}
