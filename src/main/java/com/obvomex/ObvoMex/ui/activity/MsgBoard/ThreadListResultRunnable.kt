/*
 * Applies one thread-list response on the UI thread. It dismisses the page-1 progress dialog, then
 * on success records the totals and either builds the list or appends rows, and passes failures to
 * showResponseError.
 */
package com.obvomex.ObvoMex.ui.activity.MsgBoard

import android.view.View
import com.obvomex.ObvoMex.api.model.response.Response
import com.obvomex.ObvoMex.api.model.response.ThreadResponse
import com.obvomex.ObvoMex.utils.TammAnalyticsManager

internal class ThreadListResultRunnable(
    private val callback: ThreadListCallback,
    private val result: Response?
) : Runnable {

    override fun run() {
        if (callback.page == 1) {
            callback.activity.dismissProgressDialog()
        }
        val threadResponse = result as ThreadResponse
        if (threadResponse.isSuccess) {
            if (!threadResponse.otherThreads.isEmpty()) {
                TammAnalyticsManager.callOtherThreadImpression(threadResponse.otherThreads)
            }
            // A response without totals throws here, before any rows are shown.
            callback.activity.totalPages = threadResponse.totalPages ?: throw NullPointerException()
            callback.activity.totalCount = threadResponse.totalCount ?: throw NullPointerException()

            // An empty page 1 shows the empty label and creates no adapter, so load-more never
            // starts.
            if (callback.page == 1) {
                if (!threadResponse.otherThreads.isEmpty()) {
                    callback.activity.rvProfileThreads.visibility = View.VISIBLE
                    callback.activity.tvEmptyLabel.visibility = View.GONE
                    callback.activity.setAdapter(threadResponse.otherThreads)
                } else {
                    callback.activity.rvProfileThreads.visibility = View.GONE
                    callback.activity.tvEmptyLabel.visibility = View.VISIBLE
                }
            } else {
                callback.activity.addDataToAdapter(threadResponse.otherThreads)
            }
        } else {
            callback.activity.showResponseError(result)
        }
    }
}
