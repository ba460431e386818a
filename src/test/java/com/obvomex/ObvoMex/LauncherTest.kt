/*
 * Opens a topic from LauncherActivity with no user in the session, so the launcher's own start
 * call must sign in the default user. The test then checks the stored slug and the topic screen
 * built from the launcher's recorded intent.
 */
package com.obvomex.ObvoMex

import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvomex.ObvoMex.ui.activity.LauncherActivity
import com.obvomex.ObvoMex.ui.activity.MsgBoard.ThreadListActivity
import com.obvomex.ObvoMex.ui.adapter.ThreadAdapter
import com.obvomex.ObvoMex.utils.SharedPref
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LauncherTest : BoardTestBase() {

    @Test
    fun opensATopicFromTheStartScreen() {
        // Clears the user the base class set, so only the launcher can fill mainUser again.
        AppSession.getInstance().mainUser = null
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val lvTopics = launcher.findViewById<ListView>(R.id.lv_topics)
        // The topic list adapter being set marks the start answer as handled.
        waitUntil { lvTopics.adapter != null }
        assertEquals("alice", AppSession.getInstance().mainUser.username)
        assertEquals("alice", launcher.findViewById<TextView>(R.id.tv_user).text.toString())
        assertEquals("Coin Club (premium)", lvTopics.adapter.getItem(2))
        shadowOf(lvTopics).performItemClick(0)
        assertEquals("general", SharedPref.getInstance(app).slugValue)
        val topic = Robolectric.buildActivity(ThreadListActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        settle()
        waitUntil { !topic.isLoading }
        assertEquals("General", topic.findViewById<TextView>(R.id.custom_header_center_title).text.toString())
        val threads = topic.findViewById<RecyclerView>(R.id.rv_threads).adapter as ThreadAdapter
        // Pinned and other threads are counted together, 12 in all.
        assertEquals(12, threads.pinnedThreads.size + threads.otherThreads.size)
    }
}
