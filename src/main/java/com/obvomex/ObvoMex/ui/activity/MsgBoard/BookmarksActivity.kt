/*
 * Shows the signed-in user's bookmarked threads, fetching one page at a time and appending each
 * page to the list the adapter shows. onCreate builds the toolbar and the list, registers the
 * adapter with billing under its hash code and requests page 1. The adapter then calls onLoadMore
 * to reach later pages and showNoBookmarks when it finds the list empty. currentPage, totalPages
 * and isLoading are shared between the response callback and those adapter calls, and onDestroy
 * removes the billing listener under the same key.
 */
package com.obvomex.ObvoMex.ui.activity.MsgBoard

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvomex.ObvoMex.R
import com.obvomex.ObvoMex.api.model.response.OtherThreads
import com.obvomex.ObvoMex.api.model.response.Response
import com.obvomex.ObvoMex.api.model.response.ThreadResponse
import com.obvomex.ObvoMex.data.RestContext
import com.obvomex.ObvoMex.ui.WrapContentLinearLayoutManager
import com.obvomex.ObvoMex.ui.activity.BaseActivity
import com.obvomex.ObvoMex.ui.adapter.BookmarkListAdapter
import com.obvomex.ObvoMex.ui.adapter.OnLoadMoreListener
import com.obvomex.ObvoMex.utils.ActionBarUtils
import com.obvomex.ObvoMex.utils.AppUtils
import com.obvomex.ObvoMex.utils.OnResultListener

/** The signed-in user's bookmarked threads, page by page. */
class BookmarksActivity : BaseActivity(), OnLoadMoreListener {
    /**
     * The adapter holds this same list by reference and learns of changes only through
     * notifyDataSetChanged; pages are appended to it, never replaced.
     */
    private val bookmarks = ArrayList<OtherThreads>()
    private lateinit var bookmarkListAdapter: BookmarkListAdapter
    private lateinit var tvEmptyLabel: TextView
    /**
     * Last page that loaded successfully; with totalPages it bounds onLoadMore, so currentPage 2
     * and totalPages 2 send no further request.
     */
    private var currentPage = 1
    private var totalPages = 1
    /**
     * True from a request until its response arrives, so onLoadMore sends no second request and
     * showNoBookmarks leaves the label alone meanwhile.
     */
    private var isLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookmarks)
        AppUtils.addToolBar(this)
        ActionBarUtils.setDisplayHomeAsUpEnabled(this, true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        ActionBarUtils.setCustomHeaderCenterTitle(this, getString(R.string.bookmarks), true)
        tvEmptyLabel = findViewById(R.id.tv_empty_label)
        bookmarkListAdapter = BookmarkListAdapter(this, bookmarks, this)
        // The adapter tags its billing requests with its own hash code.
        billing.addListener(bookmarkListAdapter.hashCode(), bookmarkListAdapter)
        val rvBookmarks = findViewById<RecyclerView>(R.id.rv_bookmarks)
        rvBookmarks.layoutManager = WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvBookmarks.adapter = bookmarkListAdapter
        loadPage(1)
    }

    private fun loadPage(page: Int) {
        // Set before the call, so a load-more that fires while waiting is ignored.
        isLoading = true
        RestContext.BookmarkListApi(page, object : OnResultListener<Response> {
            override fun onResult(result: Response?) {
                // Cleared on failure too, and currentPage stays as it was, so the next onLoadMore
                // asks for the same page again.
                isLoading = false
                val response = result as ThreadResponse
                if (!response.isSuccess) {
                    showResponseError(response)
                    return
                }
                currentPage = page
                // A missing total counts as one page, which stops any further paging.
                totalPages = response.totalPages ?: 1
                bookmarks.addAll(response.otherThreads)
                // The check runs after appending, so the label shows only when every page so far
                // came back empty.
                tvEmptyLabel.visibility = if (bookmarks.isEmpty()) View.VISIBLE else View.GONE
                bookmarkListAdapter.notifyDataSetChanged()
            }
        })
    }

    override fun onLoadMore() {
        if (!isLoading && currentPage < totalPages) loadPage(currentPage + 1)
    }

    override fun showNoBookmarks() {
        // Ignored while a request is out, so the label can't appear before the response has
        // decided it.
        if (!isLoading) tvEmptyLabel.visibility = View.VISIBLE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Same hash-code key as in onCreate, so this removes exactly the listener registered
        // there.
        billing.removeListener(bookmarkListAdapter.hashCode())
        super.onDestroy()
    }
}
