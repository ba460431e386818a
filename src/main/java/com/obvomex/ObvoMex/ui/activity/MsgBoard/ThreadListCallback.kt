/*
 * Receives the thread-list response for one page and passes it, with that page number, to the UI
 * thread.
 */
package com.obvomex.ObvoMex.ui.activity.MsgBoard

import com.obvomex.ObvoMex.api.model.response.Response
import com.obvomex.ObvoMex.utils.OnResultListener

internal class ThreadListCallback(
    val activity: ProfileThreadActivity,
    val page: Int
) : OnResultListener<Response> {

    override fun onResult(result: Response?) {
        activity.runOnUiThread(ThreadListResultRunnable(this, result))
    }
}
