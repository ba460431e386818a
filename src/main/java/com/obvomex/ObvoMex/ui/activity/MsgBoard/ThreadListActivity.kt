/*
 * Shows a topic's threads as a paged, searchable, filterable list split into pinned and other
 * sections, and gates thread creation and opening behind the topic's premium card. onCreate reads
 * the topic title and settings from the intent, binds the views, wires the listeners, registers
 * with billing and loads page 1; onResume reloads page 1 unless a share chooser was just open.
 * Every load goes through callThreadListApi or callThreadListApiWithFilterParams, chosen by
 * isFilterApplied. A first page builds a new ThreadAdapter through setAdapter, and later pages are
 * appended through addDataToAdapter. Locked content goes to userHasAccess, and the billing
 * callbacks attach SKU details to the card and close the screen after a matching purchase.
 */
package com.obvomex.ObvoMex.ui.activity.MsgBoard

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.gson.Gson
import com.obvomex.ObvoMex.AppDelegate
import com.obvomex.ObvoMex.AppSession
import com.obvomex.ObvoMex.InAppItemsBean
import com.obvomex.ObvoMex.R
import com.obvomex.ObvoMex.api.model.response.OtherThreads
import com.obvomex.ObvoMex.api.model.response.PinnedThreads
import com.obvomex.ObvoMex.api.model.response.Response
import com.obvomex.ObvoMex.api.model.response.ShareCountResponse
import com.obvomex.ObvoMex.api.model.response.ThreadResponse
import com.obvomex.ObvoMex.api.model.response.ThreadUser
import com.obvomex.ObvoMex.api.model.response.TopicSettings
import com.obvomex.ObvoMex.api.model.response.obvomex.AccessControlBean
import com.obvomex.ObvoMex.api.model.response.obvomex.NewsFeedItem
import com.obvomex.ObvoMex.api.model.response.obvomex.SubscriptionControlBean
import com.obvomex.ObvoMex.billing.BillingStateListener
import com.obvomex.ObvoMex.billing.CustomSku
import com.obvomex.ObvoMex.data.RestContext
import com.obvomex.ObvoMex.ecourse.util.showToast
import com.obvomex.ObvoMex.ui.activity.BaseActivity
import com.obvomex.ObvoMex.ui.activity.DialogActivity
import com.obvomex.ObvoMex.ui.adapter.ShareChooserOpen
import com.obvomex.ObvoMex.ui.adapter.ThreadAdapter
import com.obvomex.ObvoMex.utils.ActionBarUtils
import com.obvomex.ObvoMex.utils.AppUtils
import com.obvomex.ObvoMex.utils.ContentAccessUtil
import com.obvomex.ObvoMex.utils.GoogleAnalyticsProvider
import com.obvomex.ObvoMex.utils.OnResultListener
import com.obvomex.ObvoMex.utils.SharedPref
import com.obvomex.ObvoMex.utils.StringUtils
import com.obvomex.ObvoMex.utils.TammAnalyticsManager

/**
 * The activity is its own billing listener, registered under billingManagerRequestToken. It is
 * also passed to ThreadAdapter as a ShareChooserOpen, so the adapter can report an open share
 * sheet and the next onResume skips its reload.
 */
@Suppress("UNREACHABLE_CODE")
class ThreadListActivity : BaseActivity(), BillingStateListener,
    ShareChooserOpen {
    private lateinit var toolbarTitle: TextView
    private lateinit var btnCreateThread: CardView
    private var tvThreadFilter: TextView? = null
    private lateinit var rvThreads: RecyclerView
    private lateinit var searchView: SearchView
    private var listLoader: ProgressBar? = null
    private var tvEmptyLabel: TextView? = null
    private lateinit var ivTopicLock: ImageView
    private var threadAdapter: ThreadAdapter? = null
    /**
     * These two labels are handed to ThreadLabelDecoration each time setAdapter builds a new
     * adapter, so changing them only takes effect on the next first-page load.
     */
    var otherLabel = "Other threads"
    var pinnedLabel = "Pinned threads"
    var pinnedThreads: ArrayList<PinnedThreads>? = null
    var otherThreads: ArrayList<OtherThreads>? = null

    /**
     * Set to true just before each list request and back to false when its response arrives,
     * whether or not the response is a success.
     */
    var isLoading = false
    /**
     * totalCount is passed to each new adapter. totalPages is the upper bound the load-more
     * callback compares both page counters against. Both are overwritten by every successful
     * response.
     */
    var totalCount: Int? = null
    var totalPages: Int? = null
    /**
     * currentPage counts pages of the unsearched list and currentSearchPage counts pages of the
     * active search. They are kept apart so that clearing a search can restart plain paging
     * without losing track of search paging.
     */
    private var currentPage = 1
    private var currentSearchPage = 1
    /**
     * Read from SharedPref in init and sent with every list request.
     */
    var slugValue: String? = null
    /**
     * Holds the last query that passed the three-character check. A null or empty value means no
     * search is active, which decides how addDataToAdapter and the load-more callback behave.
     */
    var searchValue: String? = null
    private var myToolbar: Toolbar? = null
    /**
     * Kept so that setAdapter can remove the old decoration before adding a new one.
     */
    var itemDecoration: ThreadLabelDecoration? = null
    var shareCountResponse: ShareCountResponse? = null
    var topicTitle: String? = null
    var topicSettings: TopicSettings? = null
    /**
     * While true, onResume skips its reload. onResume then clears the flag, so only one resume is
     * skipped.
     */
    var isShareChooserOpen = false
    /**
     * The same token is used to add and remove the billing listener and to tag SKU queries, which
     * ties them all to this activity instance.
     */
    private val billingManagerRequestToken = hashCode()
    /**
     * Product ids to request from billing again. An id is added only once, and every query sends
     * the whole list.
     */
    private val arrayListProductIdNotHavingSku = ArrayList<String>()
    private var isFetchingSkuDetailAgain = false
    /**
     * getBundleData must run before init because init reads topicSettings to pick the lock icon.
     * The first page is requested with a null search.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_thread_list)
        getBundleData()
        init()
        listeners()
        billing.addListener(billingManagerRequestToken, this)
        callThreadListApi(currentPage, null)
    }

    /**
     * Keys are the filter screen's labels, such as "Sort By", and values are the chosen option
     * labels. Entries are only added or overwritten from the filter result and never removed.
     */
    var selectedFilters: HashMap<String, String> = HashMap();
    /**
     * Nullable, because it is read straight from the result intent. Every check compares it with
     * == true, so null behaves like false.
     */
    var isFilterApplied: Boolean? = false;

    /**
     * Binds the views, sets up the toolbar and its theme colour, and shows the topic's lock state.
     */
    private fun init() {
        btnCreateThread = findViewById(R.id.fab_full_btn)
        tvThreadFilter = findViewById(R.id.tv_filter_thread)
        toolbarTitle = findViewById(R.id.custom_header_center_title)
        rvThreads = findViewById(R.id.rv_threads)
        searchView = findViewById(R.id.search_view)
        listLoader = findViewById(R.id.progressBar)
        tvEmptyLabel = findViewById(R.id.tv_empty_label)
        ivTopicLock = findViewById(R.id.iv_topic_lock)
        // The slug used for all list requests comes from shared preferences, not from the intent.
        slugValue = SharedPref.getInstance(this).slugValue
        rvThreads.layoutManager = LinearLayoutManager(this)
        myToolbar = AppUtils.addToolBar(this)
        ActionBarUtils.setDisplayHomeAsUpEnabled(this, true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // With no saved theme, the colour calls are skipped. A blank header colour falls back to
        // the default themed action bar, and any other value is applied directly.
        val themebean = SharedPref.getInstance(this).mainThemeInfoObject
        themebean?.let {
            if (StringUtils.isBlank(it.header_theme_color)) {
                ActionBarUtils.makeActionBarThemeColored(this)
            } else {
                ActionBarUtils.setColor(this, it.header_theme_color)
            }
        }

        // The icon has three states. A premium topic that is still locked shows the tinted lock. A
        // premium topic that is unlocked shows the tinted open lock. Anything else, including null
        // settings, hides the icon. onActivityResult applies the same unlocked state after a
        // successful unlock.
        if (topicSettings?.premium == true && topicSettings?.unlocked == false) {
            val drawable = ContextCompat.getDrawable(this, R.drawable.icon_lock)
            drawable?.let {
                val wrappedDrawable = DrawableCompat.wrap(it)
                DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(this, R.color.primary_color))
                ivTopicLock.setImageDrawable(wrappedDrawable)
            }
            ivTopicLock.visibility =View.VISIBLE
        }
        else if (topicSettings?.premium == true && topicSettings?.unlocked == true) {

            val drawable = ContextCompat.getDrawable(this, R.drawable.ic_unlocked)
            drawable?.let {
                val wrappedDrawable = DrawableCompat.wrap(it)
                DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(this, R.color.primary_color))
                ivTopicLock.setImageDrawable(wrappedDrawable)
            }
            ivTopicLock.visibility =View.VISIBLE
        }
        else{
            ivTopicLock.visibility =View.GONE
        }


    }

    /**
     * Applied filters show as a filled chip in the primary colour with white text and the white
     * icon. Without filters the chip has a black rounded border, primary-coloured text and the
     * normal icon.
     */
    private fun changeFilterTextView() {
        val primaryColor = ContextCompat.getColor(this, R.color.primary_color)
        val whiteColor = ContextCompat.getColor(this, R.color.white)

        val filterIconDrawable = if (isFilterApplied==true){
            ContextCompat.getDrawable(this, R.drawable.iv_filter_white)
        }
        else {
            ContextCompat.getDrawable(this, R.drawable.iv_filter)
        }

        if (isFilterApplied==true){
            tvThreadFilter?.setBackgroundColor(primaryColor)
            tvThreadFilter?.setTextColor(whiteColor)
        }
        else {
            tvThreadFilter?.background = ContextCompat.getDrawable(this, R.drawable.rounded_black_border)
            tvThreadFilter?.setTextColor(primaryColor)
        }

        tvThreadFilter?.setCompoundDrawablesWithIntrinsicBounds(filterIconDrawable, null, null, null)
    }



    /**
     * Both extras are keyed by string resources, and the settings arrive as JSON. When the extra
     * is missing, topicSettings stays null, and every later use goes through safe calls.
     */
    private fun getBundleData() {
        topicTitle = intent.getStringExtra(getString(R.string.title))
        topicSettings = Gson().fromJson(intent.getStringExtra(getString(R.string.topic_settings)), TopicSettings::class.java)
    }

    private fun listeners() {

        // Guests are stopped by checkGuestUserWithWarning first. On a premium topic that is still
        // locked, the card goes to userHasAccess; if the card is null, the tap does nothing.
        // Otherwise the create screen opens and the search text is cleared without submitting it.
        btnCreateThread.setOnClickListener {
            if (checkGuestUserWithWarning()){
            if (topicSettings?.premium == true && topicSettings?.unlocked == false){
                   topicSettings?.card?.let { it1 -> userHasAccess(it1) }
            }
                else{
                    val intent = Intent(this, CreateThreadActivity::class.java)
                    startActivity(intent)
                    searchView.setQuery("",false)
                }
          }
        }
        // The current selections are sent back to the filter screen as "selectedBundle" only while
        // a filter is applied. The result comes back through onActivityResult under
        // FILTER_REQUEST_CODE.
        tvThreadFilter?.setOnClickListener {
            val intent = Intent(this, ThreadFilterActivity::class.java)
            if (isFilterApplied==true){

                val bundle = Bundle()
                for ((key, value) in selectedFilters) {
                    bundle.putString(key, value)
                }
                intent.putExtra("selectedBundle", bundle)
            }

            startActivityForResult(intent, FILTER_REQUEST_CODE)
        }

        // The hint shows the minimum-length message only while the field has focus.
        searchView.setOnQueryTextFocusChangeListener { _, hasFocus ->
            searchView.queryHint = if (hasFocus) {
                getString(R.string.min_3_char_small)
            } else {
                getString(R.string.search_thread)
            }
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                if (!query.isNullOrEmpty()) {
                    // Queries shorter than 3 characters after trimming are ignored, and paging goes
                    // on with what is shown. A valid query is stored for paging and always
                    // restarts search paging at page 1.
                    if (query.trim().length >= 3) {
                        searchValue = query
                        currentSearchPage = 1
                        if (isFilterApplied==true){
                            callThreadListApiWithFilterParams(currentSearchPage, query)
                          }
                        else{
                            callThreadListApi(currentSearchPage, query)
                        }
                    }
                }
                // Returning false leaves SearchView's own default handling in place.
                return false
            }

            // Only a fully cleared field matters here. Page 1 of the unsearched list is reloaded
            // just once, because searchValue is emptied on the first empty change and later empty
            // changes find it already empty. currentSearchPage is left as it is and is reset on
            // the next valid submit.
            override fun onQueryTextChange(newText: String): Boolean {
                if (newText.isEmpty()) {
                    currentPage = 1
                    if (searchValue?.isNotEmpty() == true) {
                        searchValue = ""
                        if (isFilterApplied==true){
                            callThreadListApiWithFilterParams(currentPage, "")
                        }
                        else{
                            callThreadListApi(currentPage, "")
                        }
                        // This refreshes the adapter that is still on screen while the reload is
                        // in flight. The page-1 response then replaces it through setAdapter.
                        threadAdapter?.notifyDataSetChanged()
                    }
                }
                return false
            }
        })
    }
    /**
     * Same flow as callThreadListApi, but first turns the labels in selectedFilters into API
     * values and sends them with the request.
     */
    fun callThreadListApiWithFilterParams(
        page: Int?,
        searchParam: String?
    ) {
        // Each map turns a filter screen label into the value the API expects. A missing or
        // unknown label falls back to a default below. For example, "30 days" under "Last Created"
        // sends "30d", and no entry sends "any".
        val dateFilters = mapOf(
            "All" to "any",
            "7 days" to "7d",
            "14 days" to "14d",
            "30 days" to "30d",
            "2 months" to "2m",
            "3 months" to "3m",
            "6 months" to "6m",
            "1 year" to "1y"
        )

        val typeFilters = mapOf(
            "All" to "all",
            "Discussion" to "discussion",
            "Poll" to "poll",
        )
        val bookmarkFilters = mapOf(
            "All threads" to "false",
            "Only bookmarked threads" to "true",
        )

        val sortFilters = mapOf(
            "Last Activity" to "last_activity_at",
            "Creation Date" to "created_at",
            "Title" to "title",
            "Comments" to "comments_count",
            "Views" to "views_count",
            "Reactions" to "reactions_score"
        )
        val orderFilters = mapOf(
            "Ascending" to "asc",
            "Descending" to "desc"
        )


        // Only page 1 shows the blocking progress dialog. Later pages rely on the listLoader
        // footer, which the load-more callback shows.
        rvThreads.invalidate()
        if (page == 1)
            showProgressDialog(R.string.dialog_progress_title)

        // The adapter is told a page is loading before the request goes out. setLoaded is called
        // again only on the append paths in addDataToAdapter and setAdapter.
        threadAdapter?.setLoading()
        isLoading = true

        // The author filter is sent as typed, with no mapping. It is null when never set.
        val search = selectedFilters.get("Thread Author")
        val period =dateFilters[selectedFilters["Last Created"]] ?: "any"
        val filter =typeFilters[selectedFilters["Thread Type"]] ?: "all"
        val bookmark =bookmarkFilters[selectedFilters["Bookmark"]] ?: "false"
        val sortBy =sortFilters[selectedFilters["Sort By"]] ?: "last_activity_at"
        // With nothing chosen, the request asks for threads of any age and type, without the
        // bookmark-only filter, sorted by last activity in ascending order.
        val sortByOrder =orderFilters[selectedFilters["Sort By Order"]] ?: "asc"

        RestContext.FilterThreadListApi(
            slugValue, searchParam, page, search, period, filter, bookmark, sortBy, sortByOrder,
            object : OnResultListener<Response> {
                override fun onResult(response: Response?) {
                    // The dialog is dismissed only for page 1, matching where it was shown. The
                    // footer loader is hidden for every page.
                    if (page == 1) dismissProgressDialog()
                    isLoading = false
                    listLoader?.visibility = View.GONE

                    // The response is treated as a ThreadResponse. The cast also smart-casts it
                    // for the rest of the block.
                    response as ThreadResponse
                    if (response.isSuccess) {
                        if (response.otherThreads.isNotEmpty()) {
                            TammAnalyticsManager.callOtherThreadImpression(response.otherThreads)
                        }
                        if (response.pinnedThreads.isNotEmpty()) {
                            TammAnalyticsManager.callPinnedThreadImpression(response.pinnedThreads)
                        }
                        // totalPages from this response bounds the next load-more calls.
                        totalPages = response.totalPages!!
                        totalCount = response.totalCount
                        // Any page other than 1, including null, is appended. Page 1 replaces the
                        // list, or shows the empty label when both sections come back empty.
                        if (page != 1)
                            addDataToAdapter(response)
                        else {
                            if (response.otherThreads.isEmpty() && response.pinnedThreads.isEmpty()) {
                                tvEmptyLabel?.visibility = View.VISIBLE
                                rvThreads.visibility = View.GONE
                            } else {
                                tvEmptyLabel?.visibility = View.GONE
                                rvThreads.visibility = View.VISIBLE
                                // Whether a non-empty search parameter was sent decides
                                // searchParamExists, which makes setAdapter move title matches
                                // into the pinned section.
                                if (searchParam.isNullOrEmpty()) setAdapter(
                                    response.pinnedThreads,
                                    response.otherThreads,
                                    searchParamExists = false,
                                    addMoreData = false
                                )
                                else     setAdapter(
                                    response.pinnedThreads,
                                    response.otherThreads,
                                    searchParamExists = true,
                                    addMoreData = false
                                )
                            }

                        }
                    } else {
                        showResponseError(response)
                    }
                }
            })
    }



    /**
     * Loads one page of the topic's threads, optionally searched, without filter parameters.
     * Response handling mirrors callThreadListApiWithFilterParams: page 1 rebuilds the adapter or
     * shows the empty label, and later pages are appended.
     */
    fun callThreadListApi(page: Int?, searchParam: String?) {
        rvThreads.invalidate()
        if (page == 1)
            showProgressDialog(R.string.dialog_progress_title)

        // Marks the adapter as loading and records a request in flight until the response returns.
        threadAdapter?.setLoading()
        isLoading = true
        RestContext.ThreadListApi(slugValue, searchParam, page, object : OnResultListener<Response> {
            override fun onResult(response: Response?) {
                if (page == 1) dismissProgressDialog()
                isLoading = false
                listLoader?.visibility = View.GONE

                response as ThreadResponse
                if (response.isSuccess) {
                    if (response.otherThreads.isNotEmpty()) {
                        TammAnalyticsManager.callOtherThreadImpression(response.otherThreads)
                    }
                    if (response.pinnedThreads.isNotEmpty()) {
                        TammAnalyticsManager.callPinnedThreadImpression(response.pinnedThreads)
                    }
                    // Stored before adding the rows, so the load-more callback that the new
                    // adapter may fire sees the new bound.
                    totalPages = response.totalPages!!
                    totalCount = response.totalCount
                    if (page != 1)
                        addDataToAdapter(response)
                    else {
                        if (response.otherThreads.isEmpty() && response.pinnedThreads.isEmpty()) {
                            tvEmptyLabel?.visibility = View.VISIBLE
                            rvThreads.visibility = View.GONE
                        } else {
                            tvEmptyLabel?.visibility = View.GONE
                            rvThreads.visibility = View.VISIBLE
                            if (searchParam.isNullOrEmpty()) setAdapter(
                                response.pinnedThreads,
                                response.otherThreads,
                                searchParamExists = false,
                                addMoreData = false
                            ) else setAdapter(
                                response.pinnedThreads,
                                response.otherThreads,
                                searchParamExists = true,
                                addMoreData = false
                            )
                        }

                    }
                } else {
                    showResponseError(response)
                }
            }
        })
    }

    fun addDataToAdapter(threadResponse: ThreadResponse) {

        // Without a search, rows are appended as they arrive. During a search they go through
        // setAdapter so title matches are moved to the pinned section.
        if (searchValue.isNullOrEmpty()) {
            threadAdapter?.pinnedThreads?.addAll(threadResponse.pinnedThreads)
            threadAdapter?.otherThreads?.addAll(threadResponse.otherThreads)
            threadAdapter?.notifyDataSetChanged()
            threadAdapter?.setLoaded()
        } else
            setAdapter(
                threadResponse.pinnedThreads,
                threadResponse.otherThreads,
                searchParamExists = true,
                addMoreData = true
            )


    }

    /**
     * Two jobs. During a search, other threads that matched on their title are moved into the
     * pinned list. Then the rows are either appended to the current adapter (addMoreData) or used
     * to build a new adapter and decoration. The lists passed in are changed in place, and the
     * adapter and decoration hold those same list objects.
     */
    fun setAdapter(
        pinnedThread: ArrayList<PinnedThreads>,
        otherThread: ArrayList<OtherThreads>,
        searchParamExists: Boolean,
        addMoreData: Boolean
    ) {

        if (searchParamExists && otherThread.isNotEmpty()) {
            // An explicit iterator allows removing rows while looping without a
            // ConcurrentModificationException. For example, other = [A matched on "title", B
            // matched elsewhere] leaves pinned with a copy of A at its end and other = [B].
            val iterator = otherThread.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                if (item.searchedOn.equals("title", ignoreCase = true)) {
                    // The copy carries only the fields the list row uses: title, slug, type, user
                    // id, username and avatar, counts, pinned state, creation date, bookmark and
                    // like state, and share URL. All other fields are null.
                    pinnedThread.add(
                        PinnedThreads(
                            null,
                            item.title,
                            item.slug,
                            null,
                            null,
                            item.threadType,
                            null,
                            null,
                            ThreadUser(
                                item.user?.id,
                                null,
                                item.user?.username,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                item.user?.avatarThumb,null,null,null
                            ),
                            item.viewsCount,
                            item.likesCount,
                            item.commentsCount,
                            null,
                            null,
                            item.pinned,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            item.createdAt,null,item.bookmarked,item.liked, item.shareUrl
                        )
                    )
                    iterator.remove()
                }
            }
        }

        // Appending keeps the existing adapter and decoration. Because the decoration holds the
        // same list objects, its section labels follow the new rows.
        if (addMoreData) {
            threadAdapter?.pinnedThreads?.addAll(pinnedThread)
            threadAdapter?.otherThreads?.addAll(otherThread)
            threadAdapter?.notifyDataSetChanged()
            threadAdapter?.setLoaded()
        } else {
            rvThreads.invalidate()
            // The activity is passed twice, along with two callbacks: the load-more callback the
            // adapter calls for the next page, and the row-click callback.
            threadAdapter = ThreadAdapter(pinnedThread,
                otherThread,
                this,
                totalCount,
                searchParamExists,
                this,
                {
                    // Plain paging moves currentPage on; a search moves currentSearchPage on. For
                    // example, with totalPages 3 and no search, currentPage 1 requests page 2
                    // without the footer loader, and currentPage 2 shows the footer and requests
                    // page 3. The counter is raised before the call, so the request uses the new
                    // page number.
                    if (currentPage <= totalPages!!) {
                        if (searchValue.isNullOrEmpty()) {
                            if (currentPage > 1) listLoader?.visibility = View.VISIBLE
                            currentPage++
                            if (isFilterApplied==true){
                                callThreadListApiWithFilterParams(currentPage, "")
                            }
                            else{
                                callThreadListApi(currentPage, "")
                            }
                        } else if (currentSearchPage <= totalPages!!) {
                            if (currentSearchPage > 1) listLoader?.visibility = View.VISIBLE
                            currentSearchPage++
                            if (isFilterApplied==true){
                                callThreadListApiWithFilterParams(currentSearchPage, searchValue)
                            }
                            else{
                                callThreadListApi(currentSearchPage, searchValue)
                            }
                        }
                    } else if (currentSearchPage <= totalPages!! && !searchValue.isNullOrEmpty()) {
                        if (currentSearchPage > 1) listLoader?.visibility = View.VISIBLE
                        currentSearchPage++
                        if (isFilterApplied==true){
                            callThreadListApiWithFilterParams(currentSearchPage, searchValue)
                        }
                        else{
                            callThreadListApi(currentSearchPage, searchValue)
                        }

                    }
                },
                { pinnedThread, otherThread ->
                    if (checkGuestUserWithWarning()){
                       // The slug is taken from the pinned row first, then the other row. Without
                       // a slug the tap does nothing.
                       val slug = pinnedThread?.slug ?: otherThread?.slug
                        slug?.let {
                            // The thread's author gets in even on a locked premium topic. Everyone
                            // else on a locked topic goes to userHasAccess.
                            val isOwner = AppSession.getInstance().mainUser.username == pinnedThread?.user?.username || AppSession.getInstance().mainUser.username == otherThread?.user?.username
                            if (topicSettings?.premium == true && topicSettings?.unlocked == false && !isOwner) {
                                topicSettings?.card?.let { it1 -> userHasAccess(it1) }
                            }else{
                                val intent = Intent(this, TempCommentActivity::class.java)
                                intent.putExtra(getString(R.string.thread_slug), it)
                                startActivity(intent)

                            }
                        }




                    }

                })
            rvThreads.adapter = threadAdapter
            // The old decoration is removed first, so section labels are not drawn twice on top of
            // each other.
            itemDecoration?.let { rvThreads.removeItemDecoration(it) }
            itemDecoration = ThreadLabelDecoration(this, pinnedLabel, otherLabel, pinnedThread, otherThread)
            rvThreads.addItemDecoration(itemDecoration!!)
        }


    }

    /**
     * Picks an unlock flow from the card's unlockType. Every type handled here shows its flow, or
     * the guest warning, and returns false. Any other type returns true. A guest on an age or
     * gender restricted card gets only the guest check's result.
     */
    private fun userHasAccess(item: NewsFeedItem): Boolean {
        var unlockTypeCode = 0

        val mainUser = AppSession.getInstance().mainUser
        val isGuestUser = mainUser.isGuest

        if (isGuestUser && item.isRestrictedByAgeOrGender) {
            return checkGuestUserWithWarning()
        }

        val mPref = SharedPref.getInstance(this@ThreadListActivity)
        // The saved feed item is cleared on every call that gets past the guest restriction check,
        // before any flow starts.
        mPref.removeSavedNewsFeedItem()

        unlockTypeCode = item.unlockType

        // Types 4, 7 and 10 open the VIP pop-up with the card's access bean in its extras. Types 2
        // and 8 open the same pop-up without extras.
        if (unlockTypeCode == 4 || unlockTypeCode == 7 || unlockTypeCode == 10) {
            if (checkGuestUserWithWarning()) {
                val args = Bundle()
                val unlockAccessControl = AccessControlBean.from(item)
                args.putParcelable(
                    "access_control_bean",
                    unlockAccessControl
                )


                val builder = DialogActivity.Builder(this@ThreadListActivity)
                builder.vipPopUpType(mainUser.isObvoMexVip)
                    .dimBackground(true)
                    .withExtras(args)
                    .enableCloseButton(true)
                    .show()
            }
            return false


        } else if (unlockTypeCode == 2 || unlockTypeCode == 8) {
            // Handle VIP access based on subscription status

                if (checkGuestUserWithWarning()) {
                    val builder = DialogActivity.Builder(this@ThreadListActivity)
                    builder.vipPopUpType(mainUser.isObvoMexVip)
                        .dimBackground(true)
                        .enableCloseButton(true)
                        .show()

                }
                return false

        } else if (unlockTypeCode == 9) {
              // Handle fixed VIP price access

            if (checkGuestUserWithWarning()) {
                val obvoMexClient= AppSession.getInstance().getObvoMexClient();
                val subscription_controls: SubscriptionControlBean = obvoMexClient.subscription_controls
                val builder = AlertDialog.Builder(this@ThreadListActivity)


                // The start date comes from the client's subscription controls.
                val dialog = builder.setMessage("Your VIP Subscription will begin on ${subscription_controls.fixed_price_start_date}")
                    .setNeutralButton(R.string.button_ok) { dialogInterface, _ -> dialogInterface.dismiss() }
                    .create()

                // AlertDialog creates its buttons only once shown, so getButton must come after
                // show.
                dialog.show()
                // Change the button text color
                val btnNeutral: Button? = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                btnNeutral?.setTextColor(AppUtils.getObvomexPrimaryColorCms(this@ThreadListActivity))

            }
            return false


        } else if (unlockTypeCode == 1) {
            // Handle coin-based unlock
            if (checkGuestUserWithWarning()) {
                ContentAccessUtil.unlockCoinCard(this@ThreadListActivity,  AccessControlBean.from(item))
            }
            return false


        } else if (unlockTypeCode == 3) {
            // Handle level-based access
            if (AppSession.getInstance().obvoMexClient != null && !StringUtils.isBlank(AppSession.getInstance().obvoMexClient.coins_name)) {
                val coinsName = AppSession.getInstance().obvoMexClient.coins_name
            }
            if (checkGuestUserWithWarning()) {
                ContentAccessUtil.unlockUserLevelCard(this@ThreadListActivity, AccessControlBean.from(item))
            }

            return false
        } else if (unlockTypeCode == 6) {
            if (checkGuestUserWithWarning()){
                // Without SKU details, the details are requested again instead of opening the
                // purchase pop-up. onProductDetails then attaches any matching SKU to the card,
                // and this call does not reopen the pop-up.
                val sku: CustomSku? = item.getSku()
                Log.e("sku", sku.toString())
                if (sku == null) {
                    // sku details not available so fetch again
                    fetchSkuDetailAgain()
                } else {
                    ContentAccessUtil.openVipPopUpForInAppPurchase(this@ThreadListActivity, AccessControlBean.from(item))
                }
            }

            return false

        } else if (unlockTypeCode == 11) {
            if (checkGuestUserWithWarning()) {
                ContentAccessUtil.openVipPopUpForInAppPurchase(this@ThreadListActivity, AccessControlBean.from(item))

            }
            return false


        }
        return true
    }

    // Handle In-App purchases
    private fun fetchSkuDetailAgain() {

        // The card's product id is added to the pending list only once. The query asks for in-app
        // products and passes the client's fixed-price setting.
        isFetchingSkuDetailAgain = true
        topicSettings?.card?.productId?.let { if (it !in arrayListProductIdNotHavingSku) arrayListProductIdNotHavingSku.add(it) }
        val obvoMexClient= AppSession.getInstance().getObvoMexClient();
        val subscription_controls: SubscriptionControlBean = obvoMexClient.subscription_controls
        billing.querySkuDetails(
            billingManagerRequestToken, arrayListProductIdNotHavingSku,
            "inapp", subscription_controls.isFixed_price_enabled
        )
    }

    /**
     * Reports a share of the given thread and keeps the response. A toast appears only when the
     * response is missing, of another type, or not a success.
     */
    fun incShareCount(threadSlug: String) {
        RestContext.ShareCountApi(threadSlug, object : OnResultListener<Response> {
            override fun onResult(response: Response?) {
                shareCountResponse = response as? ShareCountResponse
                if (shareCountResponse == null || !shareCountResponse!!.isSuccess) {
                    showToast(this@ThreadListActivity, "Something went wrong", Toast.LENGTH_SHORT)
                }
            }
        })
    }

    /**
     * Each normal resume restores the title, resets both page counters, empties the search and
     * reloads page 1. It also runs right after onCreate and after returning from the filter
     * screen.
     */
    override fun onResume() {
        super.onResume()
        if (!isShareChooserOpen) {
            ActionBarUtils.setCustomHeaderCenterTitle(
                this, topicTitle ?: getString(R.string.threads), true
            )
            currentPage = 1
            currentSearchPage = 1
            // Setting an empty query fires onQueryTextChange with "". That also reloads if a
            // search was active, and the empty submit itself is ignored by onQueryTextSubmit.
            searchView.setQuery("", true)
            searchView.clearFocus()
            if (isFilterApplied==true){
                callThreadListApiWithFilterParams(currentPage, "")
            }
            else{
                callThreadListApi(currentPage, "")
            }
        }

        isShareChooserOpen = false
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // this takes the user 'back', as if they pressed the left-facing triangle icon on the main android toolbar.
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The filter result arrives before onResume runs, so the new selections are saved here and the
     * reload happens in onResume. Returned keys overwrite existing ones, null values are stored as
     * "", and keys not returned keep their old values.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILTER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Handle the result data here
            isFilterApplied = data?.getBooleanExtra(getString(R.string.from_filter),false)
            val bundle = data?.getBundleExtra("selectedItemsBundle")

            if (bundle != null && !bundle.isEmpty) {
                for (key in bundle.keySet()) {
                    val value = bundle.getString(key)
                    selectedFilters[key] = value ?: ""
                }
            }
            changeFilterTextView()

        }
        else if (resultCode == DialogActivity.RESULT_UNLOCKED) {
            topicSettings?.unlocked = true
            val drawable = ContextCompat.getDrawable(this, R.drawable.ic_unlocked)
            drawable?.let {
                val wrappedDrawable = DrawableCompat.wrap(it)
                DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(this, R.color.primary_color))
                ivTopicLock.setImageDrawable(wrappedDrawable)
            }
            ivTopicLock.visibility =View.VISIBLE
        }
    }

    /**
     * Runs the product-details handling with an empty list. No SKU is attached, but the card is
     * still marked purchased if the purchases map already holds its product id.
     */
    override fun onReady() {
        onProductDetails(ArrayList<ProductDetails>())
    }

    override fun onPurchaseError(error: Int) {
        showWarningDialog(getString(R.string.inapp_purchase_product_error))
    }

    override fun onPurchaseConsumeError(error: Int) {

    }

    override fun onPurchaseConsumed(purchase: Purchase?) {

    }

    /**
     * Only the first product id of the purchase is used, and a blank one ends the call.
     */
    override fun onPurchase(purchase: Purchase?) {

           if (purchase == null || StringUtils.isBlank(purchase.products[0])){
               return
           }

        val productId = purchase.products[0]

        val item: NewsFeedItem? = topicSettings?.card
        // The bean may be null when the topic has no card. Then the match below fails, and only
        // addToUnlockContent runs.
        val accessControl: AccessControlBean? = AccessControlBean.from(item)

        // A purchase of this card's product sends the success broadcast with the product id,
        // records the analytics and charge events using the bean's SKU price, and closes the
        // screen.
        if (accessControl != null && productId == accessControl.getAndroidProductId()) {
            val intent = Intent("user_product_purchase_success")
            intent.putExtra("purchase_product_id", productId)
            val appDelegate = AppDelegate.getInstance()
            //for feedcard purchase
            appDelegate.googleAnalyticsProvider.sendGAEvent(
                GoogleAnalyticsProvider.PURCHASE_INTENT_LINKS_CATEGORY,
                GoogleAnalyticsProvider.PURCHASE_INTENT_LINKS_ACTION_CARD,
                accessControl.title
            )
            appDelegate.analyticsProvider.recordChargedEvent(
                AppUtils.getChargedDetail(
                    accessControl.getProductSku().getPriceAmount(),
                    accessControl.getProductSku().getPrice_currency_code(),
                    "Android Play Store",
                    purchase.orderId
                ),
                AppUtils.getItemDetail("Feed Card Purchase", accessControl.title, 1, null)
            )

            applicationContext.sendBroadcast(intent)
            finish()


        }
        // Runs for every non-blank purchase, whether or not it matched this topic's card.
        ContentAccessUtil.addToUnlockContent(
            productId, accessControl
        )

    }

    override fun onGetPurchases(purchasedItems: HashMap<String, CustomSku>) {

    }

    override fun onSkuDetails(skuDetailsList: List<SkuDetails>) {
        TODO("Not yet implemented")
    }

    /**
     * Converts the product details to CustomSku and attaches the one matching the card's product
     * id to both the card and an access bean built from it. The card is then marked purchased when
     * InAppItemsBean already lists the id. Any exception is printed and the rest is skipped.
     */
    override fun onProductDetails(productDetails: List<ProductDetails>?) {
        try {
            val skus = AppUtils.getCustomSkuFromProductDetails(productDetails)
            val productId = topicSettings?.card?.productId

            for (sku in skus) {
                if(sku.sku == productId)
                {
                    // add in sku component
                    topicSettings?.card?.sku = sku
                    AccessControlBean.from(topicSettings?.card).setProductSku(sku);
                }
            }

            val mInAppItemBean = InAppItemsBean.getInstance()
            val mPurchasesMap = mInAppItemBean.getPurchasedItems()
            if (productId != null && mPurchasesMap.containsKey(productId)) {
                topicSettings?.card?.setPurchased(true);
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Uses the same token as the registration in onCreate, so only this activity's listener is
     * removed.
     */
    override fun onDestroy() {
        billing.removeListener(billingManagerRequestToken)
        super.onDestroy()
    }

    /**
     * Sets the flag on every call, whatever isOpen holds.
     */
    override fun isShareChooserOpen(isOpen: Boolean) {
        isShareChooserOpen = true
    }

    companion object {
        /**
         * Matched in onActivityResult to tell the filter screen's result apart from other results.
         */
        private const val FILTER_REQUEST_CODE = 1
    }

}
