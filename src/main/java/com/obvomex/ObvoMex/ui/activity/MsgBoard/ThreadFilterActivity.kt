/*
 * Runs a two-pane screen for filtering message-board threads: the left list picks a category tab
 * and the right list shows that category's options. Choices collect in selectedItemsMap, keyed by
 * category name, and are seeded from the starting intent's "selectedBundle" extra or from
 * initSelectedItems. The "Thread Author" tab's options come from a user search: each query goes to
 * RestContext.UsersListApi and the reply fills the right list. Apply, clear-all and back each
 * finish with RESULT_OK, and a boolean extra tells the caller whether a filter is in force.
 */
package com.obvomex.ObvoMex.ui.activity.MsgBoard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvomex.ObvoMex.R
import com.obvomex.ObvoMex.api.model.response.FilterDataList
import com.obvomex.ObvoMex.api.model.response.Response
import com.obvomex.ObvoMex.api.model.response.UserListResponse
import com.obvomex.ObvoMex.api.model.response.UserResponse
import com.obvomex.ObvoMex.data.RestContext
import com.obvomex.ObvoMex.ui.activity.BaseActivity
import com.obvomex.ObvoMex.ui.adapter.FilterListAdapter
import com.obvomex.ObvoMex.ui.adapter.SubListAdapter
import com.obvomex.ObvoMex.utils.OnResultListener

class ThreadFilterActivity : BaseActivity() {
    private lateinit var btnApply: CardView
    private lateinit var searchView: SearchView
    private lateinit var rvFilterMain: RecyclerView
    private lateinit var rvFilterSublist: RecyclerView
    private lateinit var filterMainAdapter: FilterListAdapter
    private lateinit var subListAdapter: SubListAdapter
    private lateinit var tvEmptyLabel: TextView
    private lateinit var tvClearAll: TextView
    private lateinit var ivBack: ImageView
    private lateinit var closeButton: ImageView
    /**
     * Holds the users from the last non-empty search reply, so reopening the author tab can show
     * them again without a new request.
     */
    var filterOptionsList: ArrayList<UserResponse> = ArrayList()
    /**
     * Set to false only while setQueryWithoutTriggeringListener writes to the search box, so
     * onQueryTextChange neither searches nor clears the chosen author.
     */
    private var shouldTriggerQueryTextListener = true
    /**
     * Maps a category such as "Sort By Order" to its chosen option name; the same map is handed to
     * every SubListAdapter and is what apply returns.
     */
    private val selectedItemsMap = LinkedHashMap<String, String>()
    /**
     * The latest query text; callUsersListApi compares replies against it to drop stale ones.
     */
    var searchValue: String? = null
    /**
     * True only when the activity was opened with a non-empty saved selection; the back button
     * reports it unchanged.
     */
    private var isFilterAppliedBefore=false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_thread_filter)
        init()
        setupListeners()
    }

    private fun init() {
        btnApply = findViewById(R.id.tvshowresult)
        rvFilterMain = findViewById(R.id.rvfiltermain)
        searchView = findViewById(R.id.searchview)
        rvFilterMain.layoutManager = LinearLayoutManager(this)
        rvFilterSublist = findViewById(R.id.rvfiltersublist)
        rvFilterSublist.layoutManager = LinearLayoutManager(this)
        tvEmptyLabel = findViewById(R.id.tvemptylabel)
        tvClearAll = findViewById(R.id.tvreset)
        ivBack = findViewById(R.id.imageback)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.back)
        // search_close_btn is the SearchView's own clear button, looked up inside it so its click
        // can be overridden.
        closeButton = searchView.findViewById(R.id.search_close_btn)

        // Tab names here must match the when branches below and the selectedItemsMap keys.
        val optionsList = arrayListOf(
                FilterDataList("Thread Author", true, false),
                FilterDataList("Last Created", false, false),
                FilterDataList("Thread Type", false, false),
                FilterDataList("Bookmark", false, false),
                FilterDataList("Sort By", false, false)
        )
        // Each option's fourth argument is its category string, the same text used as a
        // selectedItemsMap key.
        val lastCreatedDateOptions = ArrayList(
                listOf("All", "7 days", "14 days", "30 days", "2 months", "3 months", "6 months", "1 year")
                        .map { FilterDataList(it, false, false, "Last Created") }
        )
        val threadTypeOptions = ArrayList(listOf("All", "Discussion", "Poll")
                .map { FilterDataList(it, false, false, "Thread Type") })
        val bookMarkOptions =
                ArrayList(listOf("All threads", "Only bookmarked threads").map { FilterDataList(it, false, false, "Bookmark") })
        // One tab covers two keys: field entries belong to "Sort By" and direction entries to
        // "Sort By Order".
        val sortingOptions = arrayListOf(
                FilterDataList("Value", false, true, "Sort By"),
                FilterDataList("Last Activity", false, false, "Sort By"),
                FilterDataList("Creation Date", false, false, "Sort By"),
                FilterDataList("Title", false, false, "Sort By"),
                FilterDataList("Comments", false, false, "Sort By"),
                FilterDataList("Views", false, false, "Sort By"),
                FilterDataList("Reactions", false, false, "Sort By"),
                FilterDataList("Order", false, true, "Sort By Order"),
                FilterDataList("Ascending", false, false, "Sort By Order"),
                FilterDataList("Descending", false, false, "Sort By Order")
        )
        // The callback gets the tapped tab's position, shows the search box only for the author
        // tab and swaps the right list's contents.
        filterMainAdapter = FilterListAdapter(optionsList, this) { position ->
            when (optionsList[position].name) {
                "Thread Author" -> {
                    searchView.visibility = View.VISIBLE
                    // Earlier results are shown only if a query is still typed and it returned
                    // users; otherwise the list starts empty until the next search.
                    if(!searchValue.isNullOrEmpty() && filterOptionsList.isNotEmpty()){
                        // The cast to ArrayList<Any> succeeds at runtime because generic types are
                        // erased.
                        subListAdapter.updateOptions(filterOptionsList as ArrayList<Any>,selectedItemsMap)
                    } else subListAdapter.updateOptions(ArrayList(), selectedItemsMap)
                }

                "Last Created" -> {
                    searchView.visibility = View.GONE
                    subListAdapter.updateOptions(lastCreatedDateOptions as ArrayList<Any>, selectedItemsMap)
                }

                "Thread Type" -> {
                    searchView.visibility = View.GONE
                    subListAdapter.updateOptions(threadTypeOptions as ArrayList<Any>, selectedItemsMap)
                }

                "Bookmark" -> {
                    searchView.visibility = View.GONE
                    subListAdapter.updateOptions(bookMarkOptions as ArrayList<Any>, selectedItemsMap)

                }

                "Sort By" -> {
                    searchView.visibility = View.GONE
                    subListAdapter.updateOptions(sortingOptions as ArrayList<Any>, selectedItemsMap)
                }
             }
        }
        rvFilterMain.adapter = filterMainAdapter
        // subListAdapter is lateinit, and the tab callback, clearSearchView and the search
        // listeners all use it, so it is created empty here before any of them can run.
        setAdapter(ArrayList())
        // Restores an earlier selection: every key in the bundle is copied, and a null value is
        // stored as "".
        if (intent != null) {
            val selectedItemsBundle = intent.getBundleExtra("selectedBundle")
            if (selectedItemsBundle != null && !selectedItemsBundle.isEmpty) {
                for (key in selectedItemsBundle.keySet()) {
                    val value = selectedItemsBundle.getString(key) ?: ""
                    selectedItemsMap[key] = value
                }
                // Puts the saved author name back in the search box without firing a search.
                setQueryWithoutTriggeringListener(selectedItemsMap["Thread Author"])
                isFilterAppliedBefore=true
            } else {
                isFilterAppliedBefore=false
                initSelectedItems()
            }
        }
    }

    /**
     * Defaults used when nothing was passed in: no author, all dates, types and threads, sorted by
     * last activity, newest first.
     */
    private fun initSelectedItems() {
        selectedItemsMap["Thread Author"] = ""
        selectedItemsMap["Last Created"] = "All"
        selectedItemsMap["Thread Type"] = "All"
        selectedItemsMap["Bookmark"] = "All threads"
        selectedItemsMap["Sort By"] = "Last Activity"
        selectedItemsMap["Sort By Order"] = "Descending"
    }

    private fun setupListeners() {
        // Both submit and every text change send a request, so several can be in flight; only the
        // reply matching searchValue is used.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                searchValue = query
                if (!query.isNullOrEmpty()) {
                    callUsersListApi(query)
                }
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                if (shouldTriggerQueryTextListener) {
                    searchValue = newText
                    if (!newText.isNullOrEmpty()) {
                        callUsersListApi(newText)
                    } else {
                        // Clearing the text drops the chosen author, empties the results, hides
                        // the empty label and closes the keyboard.
                        selectedItemsMap["Thread Author"] = ""
                        clearSearchView()
                    }
                }
                return true
            }
        })
        // When the box held text, this setQuery runs with the guard on, so onQueryTextChange also
        // sees empty text and clears the chosen author.
        closeButton.setOnClickListener {
            searchView.setQuery("", false)
            clearSearchView()
        }
        // Apply returns the whole map as a Bundle under "selectedItemsBundle", which is not the
        // "selectedBundle" key read at start.
        btnApply.setOnClickListener {
            val intent = Intent()
            val selectedItemsBundle = Bundle()
            for ((key, value) in selectedItemsMap) {
                selectedItemsBundle.putString(key, value)
            }
            intent.putExtra("selectedItemsBundle", selectedItemsBundle)
            intent.putExtra(getString(R.string.from_filter), true)
            setResult(RESULT_OK, intent)
            finish()
        }
        // Clear-all returns no bundle and from_filter false, so the caller has no selections to
        // keep.
        tvClearAll.setOnClickListener {
            val intent = Intent()
            intent.putExtra(getString(R.string.from_filter), false)
            setResult(RESULT_OK, intent)
            finish()
        }

        // Back returns no bundle, so changes made here are dropped; the flag only says whether a
        // filter was in force on entry.
        ivBack.setOnClickListener {
            val intent = Intent()
            intent.putExtra(getString(R.string.from_filter), isFilterAppliedBefore)
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Empties both the stored results and the visible list, then hides the keyboard.
     */
    private fun clearSearchView() {
        filterOptionsList.clear()
        subListAdapter.updateOptions(ArrayList(), selectedItemsMap)
        tvEmptyLabel.visibility = View.GONE
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * The toolbar's up arrow goes to onBackPressed rather than ivBack, so no result is set on that
     * path and the caller gets Android's default RESULT_CANCELED.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            if (item.itemId == android.R.id.home) {
                onBackPressed()
                true
            } else {
                super.onOptionsItemSelected(item)
            }

    /**
     * The reply arrives through the listener; a success is assumed to be a UserListResponse.
     */
    fun callUsersListApi(user: String) {
        RestContext.UsersListApi(user, object : OnResultListener<Response?> {
            override fun onResult(value: Response?) {
                // A reply to an older query, or one that comes after leaving the author tab, is
                // dropped.
                if (user != searchValue || searchView.visibility != View.VISIBLE) return
                // A failed or null reply goes to showResponseError and leaves the list as it was.
                if (value != null && value.isSuccess) {
                    val response = value as UserListResponse
                    val users = response.users
                    if (!users.isNullOrEmpty()) {
                        tvEmptyLabel.visibility = View.GONE
                        // The adapter and filterOptionsList each get their own copy of the users.
                        subListAdapter.updateOptions(ArrayList(users), selectedItemsMap)
                        filterOptionsList.clear()
                        filterOptionsList.addAll(ArrayList(users))
                    } else {
                        filterOptionsList.clear()
                        subListAdapter.updateOptions(ArrayList(), selectedItemsMap)
                        // The empty label shows only for a successful search that found nobody;
                        // clearSearchView hides it again.
                        tvEmptyLabel.visibility = View.VISIBLE
                    }
                } else {
                    showResponseError(value)
                }
            }
        })
    }

    /**
     * The guard works only because setQuery calls onQueryTextChange before returning: typing "Ann"
     * from code sets the text while searchValue stays unchanged and no request is sent.
     */
    fun setQueryWithoutTriggeringListener(query: String?) {
        shouldTriggerQueryTextListener = false
        searchView.setQuery(query, false)
        shouldTriggerQueryTextListener = true
    }

    /**
     * Replaces subListAdapter, so the callback below is the only place a tapped option is written
     * to selectedItemsMap.
     */
    fun setAdapter(optionList: ArrayList<Any>) {
        subListAdapter = SubListAdapter(optionList, this, selectedItemsMap) { selectedItemName, parentName ->
            selectedItemsMap[parentName] = selectedItemName
            // Picking an author closes its result list and shows the chosen name in the search box
            // without starting a new search.
            if (parentName == "Thread Author") {
                selectedItemsMap["Thread Author"] = selectedItemName
                clearSearchView()
                setQueryWithoutTriggeringListener(selectedItemName)
            }
        }
        rvFilterSublist.adapter = subListAdapter
    }
}
