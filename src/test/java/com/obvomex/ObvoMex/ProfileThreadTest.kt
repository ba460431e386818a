/*
 * Exercises ProfileThreadActivity against the server: paging a user's threads, the empty state,
 * and deleting one's own thread, including one already gone on the server. It also covers
 * reloading after an unlock result, the guest share warning and bookmark toggling. Paging is
 * driven by scrolling to the last row, which asks for the next page, and every action settles the
 * looper before the asserts.
 */
package com.obvomex.ObvoMex

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obvomex.ObvoMex.api.model.response.Response
import com.obvomex.ObvoMex.data.RestContext
import com.obvomex.ObvoMex.ui.activity.DialogActivity
import com.obvomex.ObvoMex.ui.activity.MsgBoard.ProfileThreadActivity
import com.obvomex.ObvoMex.utils.OnResultListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ProfileThreadTest : BoardTestBase() {

    private fun openProfile(username: String): ProfileThreadActivity {
        // The username extra picks whose threads are listed.
        val intent = Intent(app, ProfileThreadActivity::class.java).putExtra("username", username)
        val profile = Robolectric.buildActivity(ProfileThreadActivity::class.java, intent).setup().get()
        settle()
        return profile
    }

    /** Scrolls to the last row, which asks for the next page, and lets it arrive. */
    private fun scrollToEnd(profile: ProfileThreadActivity) {
        profile.rvProfileThreads.scrollToPosition(profile.rvProfileThreads.adapter!!.itemCount - 1)
        settle()
    }

    @Test
    fun aUsersThreadsPageThroughToTheEnd() {
        val profile = openProfile("carol")
        assertEquals(10, profile.profileThreadListingAdapter!!.otherThreads.size)
        repeat(3) { scrollToEnd(profile) }
        // The first page holds 10; after three rounds there are 14 distinct slugs and 14 rows, so
        // scrolling past the last page adds neither duplicates nor rows.
        assertEquals(14, profile.profileThreadListingAdapter!!.otherThreads.map { it.slug }.distinct().size)
        assertEquals(14, profile.rvProfileThreads.adapter!!.itemCount)
    }

    @Test
    fun aUserWithoutThreadsShowsTheEmptyLabel() {
        val profile = openProfile("dave")
        // An empty result shows the label and hides the list.
        assertEquals(View.VISIBLE, profile.tvEmptyLabel.visibility)
        assertEquals(View.GONE, profile.rvProfileThreads.visibility)
    }

    @Test
    fun deletingOnesOwnThreadRemovesItOnTheServerAndSaysSo() {
        val profile = openProfile("alice")
        // Saved before deleting, so the server can be asked about it afterwards.
        val slug = profile.profileThreadListingAdapter!!.otherThreads[0].slug!!
        val delete = profile.rvProfileThreads.row(0).findViewById<View>(R.id.tv_delete)
        // The delete tap opens a confirmation AlertDialog; its positive button sends the request.
        delete.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertFalse(server.exists(slug))
        assertEquals("Thread deleted", ShadowToast.getTextOfLatestToast())
        assertFalse(profile.profileThreadListingAdapter!!.otherThreads.any { it.slug == slug })
        scrollToEnd(profile)
        // After paging, the data list and the adapter still agree, so the removed row left no gap.
        assertEquals(profile.profileThreadListingAdapter!!.otherThreads.size, profile.rvProfileThreads.adapter!!.itemCount)
        profile.rvProfileThreads.scrollToPosition(0)
        // Row 0 shows the new first thread, so the rows were rebound after the removal.
        assertEquals(profile.profileThreadListingAdapter!!.otherThreads[0].title,
            profile.rvProfileThreads.row(0).findViewById<TextView>(R.id.tv_thread_title).text)

        // The next one is deleted elsewhere first.
        val next = profile.profileThreadListingAdapter!!.otherThreads[0]
        // Deleted directly through RestContext, so the server drops the thread while the screen
        // still lists it.
        RestContext.deleteThreadApi(next.topic!!.slug!!, next.slug!!, object : OnResultListener<Response> {
            override fun onResult(result: Response?) {}
        })
        waitUntil { !server.exists(next.slug!!) }
        profile.rvProfileThreads.row(0).findViewById<View>(R.id.tv_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // Deleting the stale row gives thread_has_already_deleted instead of the normal
        // confirmation.
        assertEquals(app.getString(R.string.thread_has_already_deleted), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anUnlockResultAfterPagingReloadsAndPagesThroughAgain() {
        val profile = openProfile("carol")
        repeat(2) { scrollToEnd(profile) }
        // Two rounds reach all 14 threads, so the locked one is loaded.
        assertEquals(14, profile.profileThreadListingAdapter!!.otherThreads.size)
        // Found by slug, since its position depends on the server's order.
        val locked = profile.profileThreadListingAdapter!!.otherThreads.indexOfFirst { it.slug == "vip-hall-news" }
        profile.rvProfileThreads.clickRow(locked)
        // The unlock result goes straight to the profile, as a return from the popup would deliver
        // it.
        shadowOf(profile).receiveResult(shadowOf(profile).nextStartedActivity, DialogActivity.RESULT_UNLOCKED, null)
        settle()
        // The result resets the list to its first 10 threads, and paging again reaches 14.
        assertEquals(10, profile.profileThreadListingAdapter!!.otherThreads.size)
        repeat(2) { scrollToEnd(profile) }
        assertEquals(14, profile.profileThreadListingAdapter!!.otherThreads.size)
    }

    @Test
    fun aGuestIsWarnedOnTappingShareAndNotBefore() {
        becomeGuest()
        val profile = openProfile("carol")
        // Opening the profile as a guest shows no dialog.
        assertNull(dialogMessage())
        profile.rvProfileThreads.row(0).findViewById<View>(R.id.tv_share).performClick()
        assertEquals(app.getString(R.string.guest_warning), dialogMessage())
        // The warning takes the place of sharing, so nothing is started.
        assertNull(shadowOf(profile).nextStartedActivity)
    }

    @Test
    fun bookmarkingAThreadOfTheProfileAndUndoingItReachTheServer() {
        val profile = openProfile("carol")
        val threads = profile.profileThreadListingAdapter!!.otherThreads
        // The first thread not yet bookmarked, so the first tap bookmarks it and the second undoes
        // it.
        val position = threads.indexOfFirst { it.bookmarked != true }
        val slug = threads[position].slug!!
        val bookmark = profile.rvProfileThreads.row(position).findViewById<View>(R.id.tv_bookmark)
        bookmark.performClick()
        settle()
        assertEquals(true, server.bookmarked("alice", slug))
        profile.rvProfileThreads.row(position).findViewById<View>(R.id.tv_bookmark).performClick()
        settle()
        assertEquals(false, server.bookmarked("alice", slug))
    }
}
