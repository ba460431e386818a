/*
 * Drives BookmarksActivity for the default user. The first test removes one bookmark and checks
 * both the list and the server, then follows an author name to the profile screen. The second
 * binds a single holder to several positions to show that a rebound row keeps no badge from
 * before, and that a guest is warned only on share.
 */
package com.obvomex.ObvoMex

import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvomex.ObvoMex.ui.activity.MsgBoard.BookmarksActivity
import com.obvomex.ObvoMex.ui.activity.MsgBoard.ProfileThreadActivity
import com.obvomex.ObvoMex.ui.adapter.BookmarkListAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BookmarksTest : BoardTestBase() {

    @Test
    fun listsBookmarksUnbookmarksARowAndOpensItsAuthor() {
        val bookmarks = Robolectric.buildActivity(BookmarksActivity::class.java).setup().get()
        settle()
        val rvBookmarks = bookmarks.findViewById<RecyclerView>(R.id.rv_bookmarks)
        // After one removal, exactly three of these four slugs must still be bookmarked on the
        // server.
        val seeded = listOf("garden-tips", "pizza-poll", "hiking-spots", "coin-collectors")
        assertEquals(4, rvBookmarks.adapter!!.itemCount)
        // Read before the tap, because row 0 is rebound to another thread once the list shrinks.
        val removed = rvBookmarks.row(0).findViewById<TextView>(R.id.tv_thread_title).text
        rvBookmarks.row(0).findViewById<TextView>(R.id.tv_bookmark).performClick()
        settle()
        assertEquals(3, rvBookmarks.adapter!!.itemCount)
        assertEquals(3, seeded.count { server.bookmarked("alice", it) })
        // Every remaining row is checked, so the thread is gone and not just moved.
        assertFalse((0 until 3).any { rvBookmarks.row(it).findViewById<TextView>(R.id.tv_thread_title).text == removed })

        val author = rvBookmarks.row(0).findViewById<TextView>(R.id.tv_usr_name)
        author.performClick()
        val profile = shadowOf(bookmarks).nextStartedActivity
        assertEquals(ProfileThreadActivity::class.java.name, profile.component!!.className)
        // The profile is opened with the username extra holding the author name shown in the row.
        assertEquals(author.text.toString(), profile.getStringExtra("username"))
    }

    @Test
    fun aRowBoundAgainShowsOnlyItsOwnBadgeAndAGuestIsWarnedOnlyOnShare() {
        val bookmarks = Robolectric.buildActivity(BookmarksActivity::class.java).setup().get()
        settle()
        val rvBookmarks = bookmarks.findViewById<RecyclerView>(R.id.rv_bookmarks)
        val adapter = rvBookmarks.adapter as BookmarkListAdapter
        // Made outside the RecyclerView's recycling, so each bind starts from whatever the last
        // bind left.
        val holder = adapter.createViewHolder(rvBookmarks, 0)
        val badge = holder.itemView.findViewById<ImageView>(R.id.img_card_label)
        val titles = (0 until adapter.itemCount).map { rvBookmarks.row(it).findViewById<TextView>(R.id.tv_thread_title).text }
        // Positions are looked up by title because the row order comes from the server.
        adapter.bindViewHolder(holder, titles.indexOf("Best pizza topping"))
        assertNotNull(badge.drawable)
        adapter.bindViewHolder(holder, titles.indexOf("Garden tips for spring"))
        assertNull(badge.drawable)

        becomeGuest()
        adapter.bindViewHolder(holder, 0)
        // Binding as a guest shows no dialog; the warning waits for the share tap.
        assertNull(dialogMessage())
        holder.itemView.findViewById<TextView>(R.id.tv_share).performClick()
        assertEquals(app.getString(R.string.guest_warning), dialogMessage())
        // Nothing is started, so the warning takes the place of the share action.
        assertNull(shadowOf(bookmarks).nextStartedActivity)
    }
}
