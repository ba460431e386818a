/*
 * Shows one thread read only, fetched by the slug passed in the intent extra keyed by the
 * thread_slug string. onCreate shows a progress dialog and asks ThreadDetailApi for the detail.
 * The response callback fills the header, title, author, content and a list of comments. A failed
 * response or a missing thread only shows the error.
 */
package com.obvomex.ObvoMex.ui.activity.MsgBoard

import android.os.Bundle
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.TextView
import com.obvomex.ObvoMex.R
import com.obvomex.ObvoMex.api.model.response.Response
import com.obvomex.ObvoMex.api.model.response.ThreadDetailResponse
import com.obvomex.ObvoMex.data.RestContext
import com.obvomex.ObvoMex.ui.activity.BaseActivity
import com.obvomex.ObvoMex.utils.ActionBarUtils
import com.obvomex.ObvoMex.utils.AppUtils
import com.obvomex.ObvoMex.utils.OnResultListener

/** One thread, read only: its title, author, content (a poll's options too) and its comments. */
class TempCommentActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_temp_comment)
        AppUtils.addToolBar(this)
        ActionBarUtils.setDisplayHomeAsUpEnabled(this, true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        showProgressDialog(R.string.dialog_progress_title)
        // With no slug extra, an empty slug is still sent rather than the request being skipped.
        RestContext.ThreadDetailApi(intent.getStringExtra(getString(R.string.thread_slug)) ?: "", object : OnResultListener<Response> {
            override fun onResult(result: Response?) {
                dismissProgressDialog()
                val detail = result as ThreadDetailResponse
                val thread = detail.thread
                // A success with no thread is treated as an error as well, since every view below
                // reads from it.
                if (!detail.isSuccess || thread == null) {
                    showResponseError(detail)
                    return
                }
                ActionBarUtils.setCustomHeaderCenterTitle(this@TempCommentActivity, thread.topic?.title ?: "", true)
                findViewById<TextView>(R.id.tv_thread_title).text = thread.title
                findViewById<TextView>(R.id.tv_thread_author).text = thread.user?.username
                // The body comes first, then each poll option on its own line after a bullet; body
                // "Pick one" with options A and B gives three lines, and with neither the text is
                // empty.
                findViewById<TextView>(R.id.tv_thread_content).text =
                    (listOfNotNull(thread.content?.body) + thread.options.orEmpty().map { "• $it" }).joinToString("\n")
                val comments = findViewById<LinearLayout>(R.id.ll_comments)
                for (comment in detail.comments) {
                    // One plain TextView per comment is appended in the order received, and the
                    // container is not cleared first; setPadding takes pixels, so the 8 is not
                    // scaled for density.
                    comments.addView(TextView(this@TempCommentActivity).apply {
                        text = "${comment.user?.username}: ${comment.body}"
                        setPadding(0, 8, 0, 8)
                    })
                }
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
