/*
 * Callbacks an adapter uses to ask its screen for the next page, or to report that there are no
 * bookmarks.
 */
package com.obvomex.ObvoMex.ui.adapter

interface OnLoadMoreListener {
    fun onLoadMore()
    fun showNoBookmarks()
}
