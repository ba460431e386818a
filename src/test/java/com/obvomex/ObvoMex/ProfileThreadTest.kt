package com.obvomex.ObvoMex

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.obvomex.ObvoMex.ui.activity.MsgBoard.ProfileThreadActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ProfileThreadTest : BoardTestBase() {

    private fun openProfile(username: String): ProfileThreadActivity {
        val intent = Intent(app, ProfileThreadActivity::class.java).putExtra("username", username)
        val profile = Robolectric.buildActivity(ProfileThreadActivity::class.java, intent).setup().get()
        settle()
        return profile
    }

    @Test
    fun aUsersThreadsPageThroughToTheEnd() {
        val profile = openProfile("carol")
        assertEquals(10, profile.profileThreadListingAdapter!!.otherThreads.size)
        repeat(3) {
            profile.rvProfileThreads.scrollToPosition(profile.rvProfileThreads.adapter!!.itemCount - 1)
            settle()
        }
        assertEquals(14, profile.profileThreadListingAdapter!!.otherThreads.map { it.slug }.distinct().size)
        assertEquals(14, profile.rvProfileThreads.adapter!!.itemCount)
    }

    @Test
    fun aUserWithoutThreadsShowsTheEmptyLabel() {
        val profile = openProfile("dave")
        assertEquals(View.VISIBLE, profile.tvEmptyLabel.visibility)
        assertEquals(View.GONE, profile.rvProfileThreads.visibility)
    }

    @Test
    fun deletingOnesOwnThreadRemovesItOnTheServerAndSaysSo() {
        val profile = openProfile("alice")
        val slug = profile.profileThreadListingAdapter!!.otherThreads[0].slug!!
        val delete = profile.rvProfileThreads.row(0).findViewById<View>(R.id.tv_delete)
        delete.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertFalse(server.exists(slug))
        assertEquals("Thread deleted", ShadowToast.getTextOfLatestToast())
        delete.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(app.getString(R.string.thread_has_already_deleted), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bookmarkingAThreadOfTheProfileAndUndoingItReachTheServer() {
        val profile = openProfile("carol")
        val threads = profile.profileThreadListingAdapter!!.otherThreads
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
