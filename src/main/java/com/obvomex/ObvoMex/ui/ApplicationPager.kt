/*
 * Starts the thread and profile screens from any context, turning the caller's data into intent
 * extras.
 */
package com.obvomex.ObvoMex.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.obvomex.ObvoMex.R
import com.obvomex.ObvoMex.api.model.response.ThreadUser
import com.obvomex.ObvoMex.ui.activity.MsgBoard.ProfileThreadActivity
import com.obvomex.ObvoMex.ui.activity.MsgBoard.TempCommentActivity

/** Opens the app's screens from anywhere. */
object ApplicationPager {
    /** Opens the thread screen, which loads everything else of the thread by its slug. */
    fun openThread(
        context: Context, threadSlug: String?, topicSlug: String?, user: ThreadUser, extras: Bundle,
        staticReaction: String?, commentsCount: String?, likesCount: String?, mdTitle: String?,
        canComment: Boolean?, commentId: String?, requestCode: Int?
    ) {
        // The slug goes in under the text of R.string.thread_slug as its key, so the thread screen
        // must read it with the same resource.
        context.startActivity(Intent(context, TempCommentActivity::class.java).putExtra(context.getString(R.string.thread_slug), threadSlug))
    }

    fun openProfile(context: Context, bundle: Bundle) {
        // Every key of the bundle becomes an extra unchanged, for example _id and username from
        // GuestUser.toBundle.
        context.startActivity(Intent(context, ProfileThreadActivity::class.java).putExtras(bundle))
    }
}
