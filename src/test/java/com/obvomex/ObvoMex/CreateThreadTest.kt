/*
 * Posts a discussion (page 0) and a poll (page 1) through CreateThreadActivity, then checks the
 * topic list and CreateThreadFragment's validation toasts. Each post starts from the list's
 * button; Robolectric only records the started intent, and the create screen is built from it.
 */
package com.obvomex.ObvoMex

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.obvomex.ObvoMex.ui.activity.MsgBoard.CreateThreadActivity
import com.obvomex.ObvoMex.ui.adapter.ThreadAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class CreateThreadTest : BoardTestBase() {

    /** Opens the create screen from the list, fills page [page] and posts it. */
    private fun post(page: Int, title: String, content: String): CreateThreadActivity {
        val list = listController.get()
        list.findViewById<View>(R.id.fab_full_btn).performClick()
        val create = Robolectric.buildActivity(CreateThreadActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        // The f$page tag is the one FragmentStateAdapter gives a page whose item id equals its
        // position; settle lets that page's fragment and view come into being.
        create.findViewById<ViewPager2>(R.id.thread_view_pager).setCurrentItem(page, false)
        settle()
        val form = create.supportFragmentManager.findFragmentByTag("f$page")!!.requireView()
        form.findViewById<EditText>(R.id.et_title).setText(title)
        form.findViewById<EditText>(R.id.et_content).setText(content)
        form.findViewById<View>(R.id.btn_post).performClick()
        settle()
        return create
    }

    @Test
    fun aDiscussionAndAPollAppearOnTopOfTheTopic() {
        openTopic("general")
        // isFinishing means the server accepted the post, since the fragment finishes only on
        // success. The poll text ends in a newline that is filtered out, which leaves two options.
        assertTrue(post(0, "Fresh discussion", "Hello there").isFinishing)
        assertTrue(post(1, "Fresh poll", "Yes\nNo\n").isFinishing)
        // The list reloads on resume; the poll comes first because it was posted last.
        listController.pause().resume()
        settle()
        val rvThreads = listController.get().findViewById<RecyclerView>(R.id.rv_threads)
        val threads = (rvThreads.adapter as ThreadAdapter).otherThreads
        assertEquals(listOf("Fresh poll", "Fresh discussion"), threads.take(2).map { it.title })
        assertNotNull(rvThreads.row(2).findViewById<ImageView>(R.id.img_card_label).drawable)
    }

    @Test
    fun anEmptyTitleOrAOneOptionPollSendsNothing() {
        openTopic("general")
        // A single space trims to an empty title, so nothing is sent and the screen stays open.
        assertFalse(post(0, " ", "No title").isFinishing)
        assertEquals(app.getString(R.string.empty_title_error), ShadowToast.getTextOfLatestToast())
        assertFalse(post(1, "Lonely poll", "Only option").isFinishing)
        assertEquals(app.getString(R.string.poll_options_error), ShadowToast.getTextOfLatestToast())
        listController.pause().resume()
        settle()
        val threads = listController.get().findViewById<RecyclerView>(R.id.rv_threads).adapter as ThreadAdapter
        // The seeded first thread still heads the list, so neither rejected form reached the
        // server.
        assertEquals("garden-tips", threads.otherThreads[0].slug)
    }
}
