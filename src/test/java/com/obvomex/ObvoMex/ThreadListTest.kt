/*
 * Checks a topic's thread list as the user sees it under Robolectric, against the fixtures and
 * server of BoardTestBase: paging of pinned and other threads, the two section headings drawn by
 * the list's first item decoration, the empty state, searching, a row's bookmark and share
 * buttons, and where tapping a locked thread leads. Each test starts from openTopic and then reads
 * the RecyclerView's ThreadAdapter, which keeps pinned and other threads in separate lists. After
 * each action settle() runs before anything is asserted.
 */
package com.obvomex.ObvoMex

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.obvomex.ObvoMex.ui.activity.DialogActivity
import com.obvomex.ObvoMex.ui.activity.MsgBoard.TempCommentActivity
import com.obvomex.ObvoMex.ui.activity.MsgBoard.ThreadLabelDecoration
import com.obvomex.ObvoMex.ui.adapter.ThreadAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class ThreadListTest : BoardTestBase() {

    @Test
    fun pagesPinnedAndOtherThreadsToTheEnd() {
        val activity = openTopic("general")
        for (id in listOf(R.id.search_view, R.id.tv_filter_thread, R.id.fab_full_btn)) assertNotNull(activity.findViewById<View>(id))
        val rvThreads = activity.findViewById<RecyclerView>(R.id.rv_threads)
        val adapter = rvThreads.adapter as ThreadAdapter
        // The first load shows the 2 pinned threads and 10 others.
        assertEquals(listOf("welcome", "rules"), adapter.pinnedThreads.map { it.slug })
        assertEquals(10, adapter.otherThreads.size)
        assertTrue(texts(rvThreads).contains("Welcome to the board"))
        // Each scroll to the last item is followed by settle; after four rounds the other threads
        // must have grown from 10 to 25.
        repeat(4) {
            rvThreads.scrollToPosition(adapter.itemCount - 1)
            settle()
        }
        // A distinct count equal to the size, both 25, shows that no thread was appended twice
        // while paging.
        assertEquals(25, adapter.otherThreads.map { it.slug }.distinct().size)
        assertEquals(25, adapter.otherThreads.size)
    }

    /**
     * The h1200dp qualifier gives a screen tall enough for the first three rows to be laid out, so
     * findViewHolderForAdapterPosition below finds them.
     */
    @Test
    @Config(qualifiers = "h1200dp")
    fun sectionHeadingsAreDrawnAboveTheirOwnRowsInTheLabelPaint() {
        val rvThreads = openTopic("general").findViewById<RecyclerView>(R.id.rv_threads)
        val drawn = mutableListOf<Pair<Float, Paint>>()
        // This Canvas only records the y and paint of each drawText(String, x, y, Paint) call, so
        // heading positions can be compared with the rows.
        val canvas = object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { drawn += y to paint }
        }
        // The first decoration's onDraw is called directly, with a new State.
        rvThreads.getItemDecorationAt(0).onDraw(canvas, rvThreads, RecyclerView.State())
        // Two headings: one for the pinned group, one for the others.
        assertEquals(2, drawn.size)
        for ((_, paint) in drawn) {
            // Both headings share one look: 35 px text in transparent_black_back_button.
            assertEquals(35f, paint.textSize)
            assertEquals(ContextCompat.getColor(app, R.color.transparent_black_back_button), paint.color)
        }
        val (pinnedY, otherY) = drawn.map { it.first }
        val rows = (0..2).map { rvThreads.findViewHolderForAdapterPosition(it)!!.itemView }
        // Rows 0 and 1 are welcome and rules, the pinned pair, so the first heading must sit above
        // row 0 and the second in the gap between row 1 and row 2, the first other thread.
        assertTrue(pinnedY < rows[0].top)
        assertTrue(otherY > rows[1].bottom && otherY < rows[2].top)
    }

    @Test
    fun emptyTopicShowsTheEmptyLabel() {
        val activity = openTopic("empty")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_empty_label).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rv_threads).visibility)
    }

    @Test
    fun searchListsOnlyMatchesWithTitleMatchesPinned() {
        val activity = openTopic("general")
        val searchView = activity.findViewById<SearchView>(R.id.search_view)
        val rvThreads = activity.findViewById<RecyclerView>(R.id.rv_threads)
        // Checked before, during and after searching, so a search must neither add a second
        // decoration nor drop the ThreadLabelDecoration.
        val oneLabelDecoration = {
            assertEquals(1, rvThreads.itemDecorationCount)
            assertTrue(rvThreads.getItemDecorationAt(0) is ThreadLabelDecoration)
        }
        oneLabelDecoration()
        // After the query ga is submitted, the other threads still number 10, the same as the
        // unfiltered first page.
        searchView.setQuery("ga", true)
        settle()
        assertEquals(10, (rvThreads.adapter as ThreadAdapter).otherThreads.size)
        searchView.setQuery("garden", true)
        settle()
        val found = rvThreads.adapter as ThreadAdapter
        // Compared as a set, so only which garden threads are pinned is checked, not their order;
        // night-sky is the only other thread listed.
        assertEquals(setOf("garden-tips", "garden-pests", "garden-meetup"), found.pinnedThreads.map { it.slug }.toSet())
        assertEquals(listOf("night-sky"), found.otherThreads.map { it.slug })
        oneLabelDecoration()
        // Clearing the query, even without submitting, must bring back the unfiltered list.
        searchView.setQuery("", false)
        settle()
        val restored = rvThreads.adapter as ThreadAdapter
        assertEquals(listOf("welcome", "rules"), restored.pinnedThreads.map { it.slug })
        assertEquals(10, restored.otherThreads.size)
        oneLabelDecoration()
    }

    @Test
    fun bookmarkAndShareReachTheServer() {
        val activity = openTopic("general")
        val rvThreads = activity.findViewById<RecyclerView>(R.id.rv_threads)
        // otherThreads[0] shows at row 2, after the two pinned rows, so the row clicked and the
        // slug checked belong to the same thread.
        val slug = (rvThreads.adapter as ThreadAdapter).otherThreads[0].slug!!
        val row = rvThreads.row(2)
        // The starting state is read from the server, so the test holds whether or not alice
        // already bookmarked this thread; two clicks must flip it and then flip it back.
        val bookmarked = server.bookmarked("alice", slug)
        row.findViewById<View>(R.id.tv_bookmark).performClick()
        settle()
        assertEquals(!bookmarked, server.bookmarked("alice", slug))
        row.findViewById<View>(R.id.tv_bookmark).performClick()
        settle()
        assertEquals(bookmarked, server.bookmarked("alice", slug))
        row.findViewById<View>(R.id.tv_share).performClick()
        settle()
        // One share click counts once on the server and opens the system chooser.
        assertEquals(1, server.shareCount(slug))
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun lockedPremiumThreadStartsTheUnlockFlowUnlessTheUserWroteIt() {
        val activity = openTopic("coins")
        val rvThreads = activity.findViewById<RecyclerView>(R.id.rv_threads)
        assertEquals(listOf("coin-collectors", "rare-coins"), (rvThreads.adapter as ThreadAdapter).otherThreads.map { it.slug })
        // Row 0, coin-collectors, opens DialogActivity rather than the thread; row 1, rare-coins,
        // opens TempCommentActivity with its slug under the thread_slug string key.
        rvThreads.clickRow(0)
        assertEquals(DialogActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        rvThreads.clickRow(1)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(TempCommentActivity::class.java.name, opened.component!!.className)
        assertEquals("rare-coins", opened.getStringExtra(activity.getString(R.string.thread_slug)))
    }
}
