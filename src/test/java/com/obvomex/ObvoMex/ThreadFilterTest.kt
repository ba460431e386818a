/*
 * Drives the thread filter screen end to end under Robolectric: a topic list is opened, its filter
 * button starts the filter activity, options are picked by their visible labels, and a finishing
 * button's result intent is handed back to the list, whose adapter is then read to see which
 * threads remain. The helpers must run in order on one list: openFilter leaves the started intent
 * queued, and finishWith takes it. Every test calls openTopic first, because openFilter and
 * shownSlugs both read the list activity held by listController.
 */
package com.obvomex.ObvoMex

import android.app.Activity
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.obvomex.ObvoMex.api.model.response.Response
import com.obvomex.ObvoMex.data.RestContext
import com.obvomex.ObvoMex.ui.activity.MsgBoard.ThreadFilterActivity
import com.obvomex.ObvoMex.ui.adapter.ThreadAdapter
import com.obvomex.ObvoMex.utils.OnResultListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ThreadFilterTest : BoardTestBase() {

    private fun openFilter(): ThreadFilterActivity {
        val list = listController.get()
        list.findViewById<TextView>(R.id.tv_filter_thread).performClick()
        // Robolectric only records the intent the list starts, so the filter activity is built
        // from that intent and taken through setup() here; peek leaves the intent queued for
        // finishWith to take later.
        return Robolectric.buildActivity(ThreadFilterActivity::class.java, shadowOf(list).peekNextStartedActivity()).setup().get()
    }

    /** Taps the row named [name] of one of the filter screen's lists. */
    private fun ThreadFilterActivity.tap(listId: Int, name: String) {
        // Rows are matched by their label text, not by position, so option order can change
        // without breaking the tests; first() fails the test with NoSuchElementException if no row
        // has that label.
        val rows = findViewById<RecyclerView>(listId)
        settle(1)
        (0 until rows.adapter!!.itemCount).map { rows.row(it) }
            .first { it.findViewById<TextView>(R.id.tv_filter_name).text == name }.performClick()
        settle(1)
    }

    private fun ThreadFilterActivity.finishWith(buttonId: Int) {
        findViewById<android.view.View>(buttonId).performClick()
        // The result code passed is always RESULT_OK, and only the result intent comes from the
        // filter's shadow; nextStartedActivity also removes the queued filter intent, so the next
        // openFilter peeks the intent its own click started rather than this one.
        returnToList(shadowOf(listController.get()).nextStartedActivity, Activity.RESULT_OK, shadowOf(this).resultIntent)
    }

    private fun shownSlugs(): List<String?> {
        val threads = listController.get().findViewById<RecyclerView>(R.id.rv_threads).adapter as ThreadAdapter
        // Pinned threads come first, as the list shows them, so a list comparison on this result
        // checks order across both groups.
        return threads.pinnedThreads.map { it.slug } + threads.otherThreads.map { it.slug }
    }

    @Test
    fun appliedFiltersNarrowTheListAndAreShownAgainOnReopen() {
        for (slug in listOf("kettle-poll", "coffee-beans")) {
            // Bookmarks are set on the server before the topic opens, so the list loads with them;
            // the listener ignores the response.
            RestContext.bookmarkThread("general", slug, "true", object : OnResultListener<Response> {
                override fun onResult(result: Response?) {}
            })
        }
        openTopic("general")
        val filter = openFilter()
        // With submit false the partial name is only typed; the matching authors fill the sublist,
        // where carol is then tapped.
        filter.findViewById<SearchView>(R.id.searchview).setQuery("caro", false)
        settle()
        filter.tap(R.id.rvfiltersublist, "carol")
        // Each pair opens a section in the main list, then picks one option from the sublist that
        // section fills.
        for ((section, option) in listOf("Last Created" to "3 months", "Thread Type" to "Poll", "Bookmark" to "Only bookmarked threads")) {
            filter.tap(R.id.rvfiltermain, section)
            filter.tap(R.id.rvfiltersublist, option)
        }
        // Sort By takes two picks from the same sublist: the field, then the direction.
        filter.tap(R.id.rvfiltermain, "Sort By")
        filter.tap(R.id.rvfiltersublist, "Views")
        filter.tap(R.id.rvfiltersublist, "Ascending")
        filter.finishWith(R.id.tvshowresult)

        // A list comparison checks order too, so this holds both which threads pass every filter
        // and their order by views ascending.
        assertEquals(listOf("kettle-poll", "coffee-beans", "pizza-poll"), shownSlugs())
        val filterButton = listController.get().findViewById<TextView>(R.id.tv_filter_thread)
        assertEquals(ContextCompat.getColor(app, R.color.white), filterButton.currentTextColor)

        // Reopening must restore the earlier choices: the author search shows carol, not the typed
        // caro, and Poll is drawn in primary_color once its section is opened.
        val reopened = openFilter()
        assertEquals("carol", reopened.findViewById<SearchView>(R.id.searchview).query.toString())
        reopened.tap(R.id.rvfiltermain, "Thread Type")
        // Poll is expected at row 2, the third option of Thread Type; the text check guards that
        // before the color is compared.
        val poll = reopened.findViewById<RecyclerView>(R.id.rvfiltersublist).row(2).findViewById<TextView>(R.id.tv_filter_name)
        assertEquals("Poll", poll.text)
        assertEquals(ContextCompat.getColor(app, R.color.primary_color), poll.currentTextColor)
    }

    @Test
    fun closingTheAuthorSearchDropsTheChosenAuthor() {
        openTopic("general")
        val filter = openFilter()
        val searchView = filter.findViewById<SearchView>(R.id.searchview)
        searchView.setQuery("caro", false)
        settle()
        filter.tap(R.id.rvfiltersublist, "carol")
        // search_close_btn is the appcompat SearchView's own close button; clicking it here
        // removes the chosen author before results are shown.
        searchView.findViewById<android.view.View>(R.id.search_close_btn).performClick()
        filter.finishWith(R.id.tvshowresult)
        // 12 is the unfiltered view: the two pinned threads plus the ten others of the first page.
        assertEquals(12, shownSlugs().size)
        assertEquals(listOf("welcome", "rules"), shownSlugs().take(2))
    }

    @Test
    fun clearAllBringsBackTheFullList() {
        openTopic("general")
        val filter = openFilter()
        filter.tap(R.id.rvfiltermain, "Thread Type")
        filter.tap(R.id.rvfiltersublist, "Poll")
        filter.finishWith(R.id.tvshowresult)
        // Poll alone narrows the 12 threads to 6.
        assertEquals(6, shownSlugs().size)
        // A fresh filter screen with no picks, finished through tvreset, still clears the Poll
        // filter the list kept, back to all 12.
        openFilter().finishWith(R.id.tvreset)
        assertEquals(12, shownSlugs().size)
        assertEquals(listOf("welcome", "rules"), shownSlugs().take(2))
    }
}
