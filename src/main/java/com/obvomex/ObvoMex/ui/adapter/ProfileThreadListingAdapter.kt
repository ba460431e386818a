/*
 * Shows a profile's threads in a RecyclerView with paged loading, and lets each row be bookmarked,
 * deleted or shared. The adapter keeps the thread list and a server total. When the last row binds
 * and fewer threads than the total are held, it sets isLoad and calls onLoadMore. The caller then
 * appends data and calls setLoaded. While isLoad is true and more threads remain, one loading row
 * follows the last thread. Row actions go through RestContext callbacks that change otherThreads
 * in place and then redraw the list. The casts require context to be a BaseActivity,
 * ParentBaseActivity and FragmentActivity.
 */
package com.obvomex.ObvoMex.ui.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.obvomex.ObvoMex.AppSession
import com.obvomex.ObvoMex.R
import com.obvomex.ObvoMex.api.model.response.BookmarkResponse
import com.obvomex.ObvoMex.api.model.response.OtherThreads
import com.obvomex.ObvoMex.api.model.response.Response
import com.obvomex.ObvoMex.api.model.response.ThreadDeleteResponse
import com.obvomex.ObvoMex.data.RestContext
import com.obvomex.ObvoMex.ecourse.util.showToast
import com.obvomex.ObvoMex.ecourse.util.Utilities
import com.obvomex.ObvoMex.ui.activity.BaseActivity
import com.obvomex.ObvoMex.ui.activity.ParentBaseActivity
import com.obvomex.ObvoMex.ui.fragment.dialog.IDialogListener
import com.obvomex.ObvoMex.utils.OnResultListener

/**
 * totalCount is the number of threads the server reports; it drops by one after each successful
 * delete, so the paging and loader checks still compare against the real size. onItemClick gets
 * the row position and the live list.
 */
class ProfileThreadListingAdapter(
    var otherThreads: ArrayList<OtherThreads>,
    private val context: Context,
    private var totalCount: Int?,
    private val onLoadMore: () -> Unit,
    private val onItemClick: (Int, List<OtherThreads>) -> Unit

) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Returned by getItemViewType and checked in onCreateViewHolder; any value other than the
     * thread type inflates the loading row.
     */
    private val VIEW_TYPE_OTHER_THREAD = 0
    private val VIEW_TYPE_LOADING = 1
    /**
     * True from a load-more request until setLoaded; it controls both the extra loading row and
     * whether another page may be requested.
     */
    private var isLoad: Boolean = false

    /**
     * Reread from AppSession on every bind and compared with the thread's author.
     */
    private var mainUserId: String? = null
    /**
     * Holds the most recent delete response, set in performDeleteOperation's callback.
     */
    private var threadDelete: ThreadDeleteResponse? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_OTHER_THREAD) {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_thread_profile, parent, false)
            OtherThreadViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_loading, parent, false)
            LoadingViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is OtherThreadViewHolder) {
            holder.bind(otherThreads[position])
            // The listener captures the position as it was at bind time.
            holder.itemView.setOnClickListener {
                onItemClick(position, otherThreads)
            }
        } else if (holder is LoadingViewHolder) {
            holder.showLoader(isLoad)

            // Once the list holds every thread the loader stays hidden, even if isLoad is still
            // true.
            if (totalCount != null && totalCount == otherThreads.size) {
                holder.showLoader(false)
            }
        }


        // Trigger load more if needed
        if (position == otherThreads.size - 1 && !isLoad && otherThreads.size < totalCount!!) {
            // Set before the callback so that rebinding the last row during the load asks for no
            // second page; e.g. with 20 of 45 held, binding position 19 asks once.
            isLoad = true
            onLoadMore.invoke()
        }
    }


    override fun getItemViewType(position: Int): Int {

        // The loading type goes only to the slot just past the last thread, and only while a load
        // is running.
        return if (isLoad && position == otherThreads.size) {
            VIEW_TYPE_LOADING
        } else {
            VIEW_TYPE_OTHER_THREAD
        }
    }

    override fun getItemCount(): Int {

        // e.g. 20 threads of 45 while loading gives 21 items, the last being the loader; 45 of 45
        // gives 45 items and no loader.
        return if (isLoad && otherThreads.size < totalCount!!) otherThreads.size + 1 else otherThreads.size
    }


    fun setLoaded() {
        isLoad = false
        // Posting runs the removal as a later main-thread message instead of inside the current
        // call; it removes the slot at index size, where the loader sits.
        Handler(Looper.getMainLooper()).post { notifyItemRemoved(otherThreads.size) }
    }

    /**
     * Does nothing when the list already matches totalCount; otherwise it marks loading and
     * inserts the loader slot just past the last thread.
     */
    fun setLoading() {
        if (totalCount != null && totalCount == otherThreads.size) {
            // all the data is loaded
        } else {
            isLoad = true
            Handler(Looper.getMainLooper()).post { notifyItemInserted(otherThreads.size) }
        }
    }

    /**
     * Inner, so that it can use the adapter's context, list and action methods.
     */
    inner class OtherThreadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val titleTextView: TextView = itemView.findViewById(R.id.tv_thread_title)
        private val imgPinned: ImageView = itemView.findViewById(R.id.img_pinned)
        private val topicLabel: TextView = itemView.findViewById(R.id.tv_usr_name)
        private val createdOn: TextView = itemView.findViewById(R.id.tv_created_on)
        private val viewCnt: TextView = itemView.findViewById(R.id.view_count)
        private val commentCnt: TextView = itemView.findViewById(R.id.comment_count)
        private val likeCnt: TextView = itemView.findViewById(R.id.like_count)
        private val imgAvatar: ImageView = itemView.findViewById(R.id.img_avatar)
        private val imgCardLabel: ImageView = itemView.findViewById(R.id.img_card_label)
        internal val btnBookmark: TextView = itemView.findViewById(R.id.tv_bookmark)
        private val btnShare: TextView = itemView.findViewById(R.id.tv_share)
        private val btnDelete: TextView = itemView.findViewById(R.id.tv_delete)


        /**
         * Every view is set in both branches on each bind, because holders are reused and would
         * otherwise keep another thread's state.
         */
        fun bind(otherThread: OtherThreads) {

            if (otherThread.pinned == true) {
                imgPinned.visibility = View.VISIBLE
            } else {
                imgPinned.visibility = View.GONE
            }

            mainUserId = AppSession.getInstance().mainUser._id

            // Own threads can be deleted, other users' threads can be bookmarked
            if (mainUserId == otherThread.user?.id) {
                btnBookmark.visibility = View.GONE
                btnDelete.visibility = View.VISIBLE

            } else {
                btnBookmark.visibility = View.VISIBLE
                btnDelete.visibility = View.GONE
            }
            titleTextView.text = otherThread.title
            topicLabel.text = otherThread.topic?.title
            // titleColor must be a colour string that Color.parseColor accepts, such as #RRGGBB;
            // otherwise the call throws.
            topicLabel.setTextColor(Color.parseColor(otherThread.topic?.titleColor))
            // A tap on the topic label acts as a tap on the whole row.
            topicLabel.setOnClickListener { itemView.performClick() }
            createdOn.text = otherThread.createdAt
            // The singular form is chosen by exact string match: "1" gives "1 View" and "12" gives
            // "12 Views".
            viewCnt.text =
                if (otherThread.viewsCount == "0" || otherThread.viewsCount == "1") otherThread.viewsCount + " View" else otherThread.viewsCount + " Views"
            commentCnt.text =
                if (otherThread.commentsCount == "0" || otherThread.commentsCount == "1") otherThread.commentsCount + " Comment" else otherThread.commentsCount + " Comments"
            likeCnt.text =
                if (otherThread.likesCount == "0" || otherThread.likesCount == "1") otherThread.likesCount + " reaction" else otherThread.likesCount + " reactions"


            // Filled icon and primary colour mean bookmarked; the outline icon and black mean not
            // bookmarked.
            if (otherThread.bookmarked == true) {
                btnBookmark.setTextColor(ContextCompat.getColor(context, R.color.primary_color))
                val drawable = ContextCompat.getDrawable(context, R.drawable.ic_bookmark_new)
                btnBookmark.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
            } else {
                btnBookmark.setTextColor(context.resources.getColor(R.color.black_color))
                val drawable = ContextCompat.getDrawable(context, R.drawable.ic_bookmark)
                btnBookmark.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)

            }
            btnBookmark.setOnClickListener {
                // The value sent is the requested new state, so a thread that is already
                // bookmarked sends "false".
                val isBookmark = if (otherThread.bookmarked == true) "false" else "true"
                // The button is passed along so that a failed call can restore its look.
                setBookmarks(otherThread.topic?.slug ?: "", otherThread.slug ?: "", isBookmark, btnBookmark)
            }
            btnDelete.setOnClickListener {
                // Nothing is deleted until the user confirms in the dialog.
                showDeleteDialog(otherThread.topic?.slug ?: "", otherThread.slug ?: "")
            }

            // A tap on share checks the user: a guest gets the warning and no share.
            btnShare.setOnClickListener {
                if ((context as ParentBaseActivity).checkGuestUserWithWarning()) {
                    // The share count is raised as soon as the chooser opens, whether or not the
                    // user finishes sharing.
                    shareThread(otherThread.threadUrl ?: "", otherThread.slug ?: "")
                    incShareCount(otherThread.slug ?: "")
                }
            }

            // Glide is tied to the activity's lifecycle, so the load is dropped when that activity
            // is destroyed.
            Glide.with(context as FragmentActivity)
                .load(otherThread.topic?.threadImageUrl)
                .placeholder(R.drawable.ic_img_placeholder)
                .into(imgAvatar)

            // The poll badge is matched without regard to case; every other type hides the badge.
            if (otherThread.threadType.equals("poll", ignoreCase = true)) {
                imgCardLabel.visibility = View.VISIBLE
                imgCardLabel.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_badge_poll))
            } else {
                imgCardLabel.visibility = View.GONE

            }

        }

        /**
         * Sends the share count to the server and ignores the result.
         */
        fun incShareCount(threadSlug: String) {
            RestContext.ShareCountApi(threadSlug, object : OnResultListener<Response> {
                override fun onResult(response: Response?) {
                    // Nothing to update on the result
                }
            })
        }

    }

    /**
     * On success the matching thread's flag changes and the whole list rebinds, so bind redraws
     * the button. On failure a toast appears and the button gets its earlier style again.
     */
    fun setBookmarks(
        topicSlug: String,
        threadSlug: String,
        isBookmark: String,
        btnBookmark: TextView
    ) {
        RestContext.bookmarkThread(topicSlug, threadSlug, isBookmark, object : OnResultListener<Response> {
            override fun onResult(response: Response?) {
                val res: BookmarkResponse = response as BookmarkResponse
                if (res.isSuccess) {
                    // The row's state follows, so the look changes and the next tap undoes it.
                    otherThreads.find { it.slug == threadSlug }?.bookmarked = isBookmark == "true"
                    notifyDataSetChanged()
                } else {
                    // Revert the bookmark button to its previous state
                    showToast(context, "Something went wrong", Toast.LENGTH_SHORT)
                    // A "false" request means the thread was bookmarked before the tap, so the
                    // bookmarked style comes back.
                    if (isBookmark == "false") {
                        btnBookmark.setTextColor(ContextCompat.getColor(context, R.color.primary_color))
                        val drawable = ContextCompat.getDrawable(context, R.drawable.ic_bookmark_new)
                        btnBookmark.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                    } else {
                        btnBookmark.setTextColor(context.getResources().getColor(R.color.black_color))
                        val drawable = ContextCompat.getDrawable(context, R.drawable.ic_bookmark)
                        btnBookmark.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                    }
                }

            }
        })
    }

    /**
     * Only the "ok" item passed to the dialog listener starts the delete; any other choice closes
     * the dialog and leaves the thread in place.
     */
    internal fun showDeleteDialog(topicSlug: String, threadSlug: String) {
        (context as BaseActivity).showDialog(
            context.getString(R.string.delete_thread_dialog_label),
            context.getString(R.string.no),
            context.getString(R.string.yes),
            object : IDialogListener {
                override fun onDialogAction(action: String, item: String) {
                    if (item == "ok") {
                        performDeleteOperation(topicSlug, threadSlug)
                    }
                }

            }
        )
    }

    /**
     * Holds the progress bar of the row that follows the last thread during a page load.
     */
    inner class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val progressBar = itemView.findViewById<ProgressBar>(com.obvomex.ObvoMex.BraintrustFounders.R.id.progressBar)
        fun showLoader(show: Boolean) {
            if (show) {
                progressBar.visibility = View.VISIBLE
            } else {
                progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * A progress dialog blocks the screen from the request until the callback, which dismisses it
     * before anything else.
     */
    fun performDeleteOperation(topicSlug: String, threadSlug: String) {
        (context as BaseActivity).showProgressDialog(R.string.dialog_progress_title)
        RestContext.deleteThreadApi(topicSlug, threadSlug, object : OnResultListener<Response> {
            override fun onResult(response: Response?) {
                (context as BaseActivity).dismissProgressDialog()
                threadDelete = response as ThreadDeleteResponse
                // On success the thread leaves the list and the server message is shown, with a
                // generic text as a fallback. A 404 is reported as the thread already being gone,
                // and other failures go to the activity's error handling.
                if (threadDelete!!.isSuccess) {
                    // totalCount drops only when a row was really removed, so size and total stay
                    // equal; e.g. 10 of 10 becomes 9 of 9 and no further page is requested.
                    if (otherThreads.removeAll { it.slug == threadSlug }) {
                        totalCount = totalCount?.minus(1)
                        notifyDataSetChanged()
                    }
                    val msg = threadDelete?.msg
                    if (msg != null) {
                        showToast(context, msg, Toast.LENGTH_SHORT)
                    } else {
                        Utilities.showToast(context, context.getString(R.string.something_went_wrong))
                    }
                } else if (threadDelete!!.httpStatusCode == 404) {
                    Utilities.showToast(
                        context,
                        context.getString(R.string.thread_has_already_deleted)
                    )
                } else {
                    (context as BaseActivity).showResponseError(response)
                }
            }
        })
    }


    fun shareThread(threadUrl: String, threadSlug: String) {
        // The thread URL goes out as plain text through the system chooser; if context is not an
        // Activity, the safe cast gives null and nothing starts.
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, threadUrl)
        (context as? Activity)?.startActivityForResult(
            Intent.createChooser(intent, "Share URL"),
            100
        )
    }

}
