/*
 * Turns a topic's pinned and other thread lists into one RecyclerView list: pinned positions
 * first, then the others, then an optional loading row. The screen owns paging. Binding the last
 * thread row posts onLoadMore, and the screen brackets its request with setLoading and setLoaded,
 * which drive the loading row through the shared isLoading flag. Each thread row binds from
 * whichever of its pinned or other object is given. It also wires the taps that open the thread,
 * open the author's profile, bookmark and share, and the guest check runs before bookmark and
 * share.
 */
package com.obvomex.ObvoMex.ui.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.obvomex.ObvoMex.R
import com.obvomex.ObvoMex.api.model.response.GuestUser
import com.obvomex.ObvoMex.api.model.response.OtherThreads
import com.obvomex.ObvoMex.api.model.response.PinnedThreads
import com.obvomex.ObvoMex.api.model.response.Response
import com.obvomex.ObvoMex.data.RestContext
import com.obvomex.ObvoMex.ecourse.util.showToast
import com.obvomex.ObvoMex.ui.ApplicationPager
import com.obvomex.ObvoMex.ui.activity.MsgBoard.ThreadListActivity
import com.obvomex.ObvoMex.utils.OnResultListener

/**
 * A topic's threads: pinned rows (view type 1), then other rows (view type 3), then a loading row
 * while a further page is on its way. Binding the last thread asks for the next page while fewer
 * than totalCount threads are shown.
 */
class ThreadAdapter(
    val pinnedThreads: ArrayList<PinnedThreads>,
    val otherThreads: ArrayList<OtherThreads>,
    private val activity: ThreadListActivity,
    private val totalCount: Int?,
    private val searchParamExists: Boolean,
    private val shareChooserOpen: ShareChooserOpen,
    private val onLoadMore: () -> Unit,
    private val onItemClick: (PinnedThreads?, OtherThreads?) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Set both when the last row binds and by setLoading, so no second request is posted while one
     * is pending; only setLoaded clears it.
     */
    private var isLoading = false
    private val threadCount get() = pinnedThreads.size + otherThreads.size
    /**
     * True while fewer threads are shown than the total, so 20 of 45 gives true; a null total
     * counts as 0, which means no more pages.
     */
    private val hasMore get() = threadCount < (totalCount ?: 0)

    fun setLoading() {
        isLoading = true
        notifyDataSetChanged()
    }

    fun setLoaded() {
        isLoading = false
        notifyDataSetChanged()
    }

    /**
     * The loading row is added only while a load runs and more threads remain, so 20 of 45 while
     * loading gives 21 rows.
     */
    override fun getItemCount() = threadCount + if (isLoading && hasMore) 1 else 0

    /**
     * With 2 pinned and 5 other threads, positions 0–1 are pinned, 2–6 other and 7 the loading
     * row.
     */
    override fun getItemViewType(position: Int) = when {
        position < pinnedThreads.size -> VIEW_TYPE_PINNED
        position < threadCount -> VIEW_TYPE_OTHER
        else -> VIEW_TYPE_LOADING
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_LOADING) {
            // A plain holder with nothing to bind; onBindViewHolder returns early for it.
            object : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_loading, parent, false)) {}
        } else {
            ThreadViewHolder(inflater.inflate(R.layout.item_thread, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is ThreadViewHolder) return
        // Other threads are indexed after the pinned ones, so with 2 pinned, position 3 binds
        // otherThreads[1].
        if (position < pinnedThreads.size) holder.bind(pinnedThreads[position], null)
        else holder.bind(null, otherThreads[position - pinnedThreads.size])
        // Posted: the screen's request changes this adapter, which RecyclerView forbids mid-layout.
        if (position == threadCount - 1 && !isLoading && hasMore) {
            // Set directly with no notify, so the loading row appears only once the screen calls
            // setLoading.
            isLoading = true
            holder.itemView.post(onLoadMore)
        }
    }

    inner class ThreadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleTextView: TextView = itemView.findViewById(R.id.tv_thread_title)
        private val imgPinned: ImageView = itemView.findViewById(R.id.img_pinned)
        private val userName: TextView = itemView.findViewById(R.id.tv_usr_name)
        private val createdOn: TextView = itemView.findViewById(R.id.tv_created_on)
        private val viewCnt: TextView = itemView.findViewById(R.id.view_count)
        private val commentCnt: TextView = itemView.findViewById(R.id.comment_count)
        private val likeCnt: TextView = itemView.findViewById(R.id.like_count)
        private val btnShare: TextView = itemView.findViewById(R.id.tv_share)
        private val btnBookmark: TextView = itemView.findViewById(R.id.tv_bookmark)
        private val imgAvatar: ImageView = itemView.findViewById(R.id.img_avatar)
        private val imgCardLabel: ImageView = itemView.findViewById(R.id.img_card_label)

        /** Binds whichever of the two is given. */
        fun bind(pinned: PinnedThreads?, other: OtherThreads?) {
            // Each field reads the pinned thread first and falls back to the other, so callers
            // pass exactly one non-null.
            val slug = pinned?.slug ?: other?.slug
            val user = pinned?.user ?: other?.user
            titleTextView.text = pinned?.title ?: other?.title
            // A null pinned flag counts as not pinned.
            imgPinned.visibility = if ((pinned?.pinned ?: other?.pinned) == true) View.VISIBLE else View.GONE
            userName.text = user?.username
            createdOn.text = pinned?.createdAt ?: other?.createdAt
            viewCnt.text = countLabel(pinned?.viewsCount ?: other?.viewsCount, "View")
            commentCnt.text = countLabel(pinned?.commentsCount ?: other?.commentsCount, "Comment")
            likeCnt.text = countLabel(pinned?.likesCount ?: other?.likesCount, "Like")
            // A case-insensitive match, so "Poll" counts; a null threadType compares false and
            // clears the badge.
            val isPoll = (pinned?.threadType ?: other?.threadType).equals("poll", true)
            imgCardLabel.setImageDrawable(if (isPoll) ContextCompat.getDrawable(activity, R.drawable.ic_badge_poll) else null)
            // The placeholder shows until the avatar loads, and the load is tied to the activity's
            // lifecycle.
            Glide.with(activity).load(user?.avatarThumb).placeholder(R.drawable.ic_img_placeholder).into(imgAvatar)
            showBookmarked((pinned?.bookmarked ?: other?.bookmarked) == true)

            // Every listener is set on each bind, so a recycled row never keeps a previous
            // thread's callbacks.
            itemView.setOnClickListener { onItemClick(pinned, other) }
            val openProfile = View.OnClickListener {
                // Only the author's id and username go into the bundle passed to openProfile.
                val author = GuestUser()
                author.set_id(user?.id)
                author.setUsername(user?.username)
                ApplicationPager.openProfile(activity, author.toBundle())
            }
            userName.setOnClickListener(openProfile)
            imgAvatar.setOnClickListener(openProfile)
            btnBookmark.setOnClickListener {
                // The flag is read from the model at tap time and inverted, with null taken as not
                // bookmarked, so a first tap bookmarks.
                val bookmark = (pinned?.bookmarked ?: other?.bookmarked) != true
                if (slug != null && activity.checkGuestUserWithWarning()) {
                    // The new state is sent as the text "true" or "false", and a missing topic
                    // slug is sent as an empty string.
                    RestContext.bookmarkThread(activity.slugValue ?: "", slug, bookmark.toString(), object : OnResultListener<Response> {
                        override fun onResult(result: Response?) {
                            // The model and button change only after the server confirms; a
                            // failure leaves both unchanged and shows a toast.
                            if (result?.isSuccess == true) {
                                pinned?.bookmarked = bookmark
                                other?.bookmarked = bookmark
                                showBookmarked(bookmark)
                            } else {
                                showToast(activity, activity.getString(R.string.something_went_wrong))
                            }
                        }
                    })
                }
            }
            btnShare.setOnClickListener {
                val url = pinned?.shareUrl ?: other?.shareUrl
                if (slug != null && url != null && activity.checkGuestUserWithWarning()) {
                    // The share count goes up before the chooser opens, whether or not a share is
                    // then completed.
                    activity.incShareCount(slug)
                    // Reported before startActivity, so the flag is already set when the screen is
                    // paused by the chooser.
                    shareChooserOpen.isShareChooserOpen(true)
                    val sendIntent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
                    activity.startActivity(Intent.createChooser(sendIntent, "Share URL"))
                }
            }
        }

        private fun showBookmarked(bookmarked: Boolean) {
            btnBookmark.setTextColor(ContextCompat.getColor(activity, if (bookmarked) R.color.primary_color else R.color.black_color))
            val drawable = ContextCompat.getDrawable(activity, if (bookmarked) R.drawable.ic_bookmark_new else R.drawable.ic_bookmark)
            btnBookmark.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
        }

        /** "1" gives "1 View"; any other count the plural. */
        private fun countLabel(count: String?, noun: String) = if (count == "1") "$count $noun" else "$count ${noun}s"
    }

    companion object {
        /**
         * These must stay 1 and 3 for pinned and other, because ThreadLabelDecoration tests those
         * literal numbers.
         */
        const val VIEW_TYPE_PINNED = 1
        const val VIEW_TYPE_LOADING = 2
        const val VIEW_TYPE_OTHER = 3
    }
}
