/*
 * Robolectric base for the board tests. Before each test it starts a BoardServer, points the app
 * at it through SharedPref.baseUrl, clears purchase state and signs in the default user, so every
 * test begins from the same server data. Answers arrive asynchronously, so every helper that waits
 * pumps the main looper through settle or waitUntil. openTopic stores listController, which
 * returnToList and the tests' pause and resume calls use.
 */
package com.obvomex.ObvoMex

import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.StoreStandIn
import com.google.gson.Gson
import com.obvomex.ObvoMex.api.model.response.MainUser
import com.obvomex.ObvoMex.api.model.response.Response
import com.obvomex.ObvoMex.api.model.response.StartResponse
import com.obvomex.ObvoMex.data.RestContext
import com.obvomex.ObvoMex.ui.activity.MsgBoard.ThreadListActivity
import com.obvomex.ObvoMex.utils.OnResultListener
import com.obvomex.ObvoMex.utils.SharedPref
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubserver.BoardServer
import java.time.Duration

/** Runs each test against a fresh server stand-in on a free port of this machine. */
@RunWith(RobolectricTestRunner::class)
abstract class BoardTestBase {
    lateinit var server: BoardServer
    lateinit var session: StartResponse
    lateinit var listController: ActivityController<ThreadListActivity>
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // Port 0 lets the server take any free port, which server.port() then reports.
        server = BoardServer.start(0)
        // Set before signIn, whose StartApi request must reach this server.
        SharedPref.getInstance(app).baseUrl = "http://127.0.0.1:${server.port()}/api/"
        StoreStandIn.reset()
        // Purchases recorded by an earlier test would otherwise carry over, since the getInstance
        // object lives for the whole process.
        InAppItemsBean.getInstance().purchasedItems.clear()
        signIn("alice")
    }

    @After
    fun stopServer() = server.stop()

    /** Signs in on the server and fills the session as the launcher does. */
    fun signIn(username: String) {
        server.signIn(username)
        // Written by the callback and polled by waitUntil below.
        var start: StartResponse? = null
        RestContext.StartApi(object : OnResultListener<Response> {
            override fun onResult(result: Response?) {
                start = result as StartResponse
            }
        })
        waitUntil { start != null }
        session = start!!
        // AppUtils reads the client settings from AppSession, so both the user and the client are
        // copied there.
        AppSession.getInstance().mainUser = session.user
        AppSession.getInstance().obvoMexClient = session.client
    }

    /** Makes the session's user a guest, as the app holds one who has not signed in. */
    fun becomeGuest() {
        // Only username and guest come from the JSON; the other MainUser fields stay unset.
        AppSession.getInstance().mainUser = Gson().fromJson("{\"username\":\"visitor\",\"guest\":true}", MainUser::class.java)
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 10 s. */
    fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // Checked once per settle(1) round of a 15 ms sleep and 250 ms of looper time, so a
            // stuck condition fails after about 10 s of real time.
            check(System.currentTimeMillis() < deadline) { "timed out" }
            settle(1)
        }
    }

    /** Lets answers in flight arrive and their callbacks run. */
    fun settle(rounds: Int = 8) = repeat(rounds) {
        // The sleep gives background answers real time to be posted; idleFor then runs them and
        // advances the looper clock so that delayed tasks fire too.
        Thread.sleep(15)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    }

    /** Opens a topic's thread list the way the launcher does, and waits for page 1. */
    fun openTopic(slug: String): ThreadListActivity {
        // first throws NoSuchElementException if the session has no topic with this slug.
        val topic = session.topics.first { it.slug == slug }
        SharedPref.getInstance(app).slugValue = slug
        val intent = Intent(app, ThreadListActivity::class.java)
            .putExtra(app.getString(R.string.title), topic.title)
            .putExtra(app.getString(R.string.topic_settings), Gson().toJson(topic.topicSettings))
        // setup runs create, start, resume and visible; the controller is kept for returnToList.
        listController = Robolectric.buildActivity(ThreadListActivity::class.java, intent).setup()
        val activity = listController.get()
        settle()
        waitUntil { !activity.isLoading }
        return activity
    }

    /** Comes back to the list from a screen it started, as the user's return would. */
    fun returnToList(requestIntent: Intent, resultCode: Int, data: Intent?) {
        // Android delivers a result while the activity is paused and before onResume, so the same
        // order is kept here.
        listController.pause()
        shadowOf(listController.get()).receiveResult(requestIntent, resultCode, data)
        listController.resume()
        settle()
        waitUntil { !listController.get().isLoading }
    }

    fun RecyclerView.row(position: Int): View {
        scrollToPosition(position)
        settle(1)
        // Scrolling first lays the row out; for a row still off screen
        // findViewHolderForAdapterPosition gives null and !! throws.
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun RecyclerView.clickRow(position: Int) {
        row(position).performClick()
        // Lets whatever the tap started, a request or a recorded activity start, finish before the
        // assertions run.
        settle()
    }

    /** The texts shown in a view tree. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.isShown) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The message of the dialog on screen. */
    fun dialogMessage(): String? = ShadowDialog.getShownDialogs().lastOrNull(Dialog::isShowing)
        ?.findViewById<TextView>(android.R.id.message)?.text?.toString()
}
