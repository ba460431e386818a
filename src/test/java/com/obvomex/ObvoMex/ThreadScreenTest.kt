/*
 * Opens a thread from the general topic and checks that its screen shows the title, the author and
 * each comment as a "name: text" line. It then starts the same screen directly with a slug no
 * thread has and expects a dialog saying Thread not found.
 */
package com.obvomex.ObvoMex

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.obvomex.ObvoMex.ui.activity.MsgBoard.TempCommentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ThreadScreenTest : BoardTestBase() {

    @Test
    fun aTappedThreadShowsItsCommentsAndAnUnknownOneFails() {
        val list = openTopic("general")
        list.findViewById<RecyclerView>(R.id.rv_threads).clickRow(0)
        // Robolectric only records the started intent, so the thread screen is built from it and
        // set up here.
        val thread = Robolectric.buildActivity(TempCommentActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        settle()
        val shown = texts(thread.window.decorView)
        assertTrue(shown.containsAll(listOf("Welcome to the board", "alice", "bob: Glad to be here!", "carol: Hello all.")))

        val unknown = Intent(app, TempCommentActivity::class.java).putExtra(app.getString(R.string.thread_slug), "no-such-thread")
        Robolectric.buildActivity(TempCommentActivity::class.java, unknown).setup()
        settle()
        assertEquals("Thread not found", dialogMessage())
    }
}
