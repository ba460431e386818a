/*
 * Describes the thread, user, topic and comment shapes that Gson fills inside the thread, start
 * and user-list answers, and also the row model of the filter screen. Every thread field is
 * nullable and defaults to null, so a key missing from the answer leaves null instead of failing
 * the parse. Counts such as viewsCount arrive as text, so any arithmetic on them must convert them
 * first.
 */
package com.obvomex.ObvoMex.api.model.response

import com.obvomex.ObvoMex.api.model.response.obvomex.NewsFeedItem

class OtherThreads {
    var id: String? = null
    var title: String? = null
    var slug: String? = null
    var pinned: Boolean? = null
    var user: ThreadUser? = null
    var createdAt: String? = null
    var viewsCount: String? = null
    var commentsCount: String? = null
    var likesCount: String? = null
    var topic: ThreadTopic? = null
    var staticReaction: String? = null
    var content: ThreadContent? = null
    var canComment: Boolean? = null
    var bookmarked: Boolean? = null
    var construct_url: String? = null
    var threadUrl: String? = null
    var shareUrl: String? = null
    var threadType: String? = null
    var searchedOn: String? = null
    var liked: Boolean? = null
    var options: ArrayList<String>? = null
}

/**
 * Every constructor parameter has a default, so Kotlin also generates the no-argument constructor
 * that lets Gson apply those defaults.
 */
class PinnedThreads(
    var id: String? = null,
    var title: String? = null,
    var slug: String? = null,
    var content: ThreadContent? = null,
    var topic: ThreadTopic? = null,
    var threadType: String? = null,
    var staticReaction: String? = null,
    var canComment: Boolean? = null,
    var user: ThreadUser? = null,
    var viewsCount: String? = null,
    var likesCount: String? = null,
    var commentsCount: String? = null,
    var sharesCount: String? = null,
    var searchedOn: String? = null,
    var pinned: Boolean? = null,
    var construct_url: String? = null,
    var threadUrl: String? = null,
    var locked: Boolean? = null,
    var lastActivityAt: String? = null,
    var updatedAt: String? = null,
    var reactionsScore: String? = null,
    var options: ArrayList<String>? = null,
    var createdAt: String? = null,
    var deletedAt: String? = null,
    var bookmarked: Boolean? = null,
    var liked: Boolean? = null,
    var shareUrl: String? = null
)

class ThreadUser(
    var id: String? = null,
    var name: String? = null,
    var username: String? = null,
    var firstName: String? = null,
    var lastName: String? = null,
    var email: String? = null,
    var level: String? = null,
    var coins: String? = null,
    var bio: String? = null,
    var avatarThumb: String? = null,
    var avatar: String? = null,
    var createdAt: String? = null,
    var role: String? = null
)

/**
 * Topics come from the start answer; LauncherActivity labels a topic premium from topicSettings
 * and passes topicSettings on as JSON.
 */
class ThreadTopic {
    var slug: String? = null
    var title: String? = null
    var titleColor: String? = null
    var threadImageUrl: String? = null
    var topicSettings: TopicSettings? = null
}

class TopicSettings {
    var premium: Boolean? = null
    var unlocked: Boolean? = null
    /**
     * For a premium topic, this is the card that AccessControlBean.from turns into an unlock
     * request.
     */
    var card: NewsFeedItem? = null
}

class ThreadContent {
    var mdTitle: String? = null
    var body: String? = null
}

/**
 * One entry of ThreadDetailResponse.comments, attributed to the user it names.
 */
class ThreadComment {
    var user: ThreadUser? = null
    var body: String? = null
    var createdAt: String? = null
}

/**
 * One entry of UserListResponse.users.
 */
class UserResponse {
    var id: String? = null
    var username: String? = null
    var avatarThumb: String? = null
}

/** One row of the filter screen: a section, an option of a section (parent), or a header label. */
class FilterDataList(
    val name: String,
    var isSelected: Boolean,
    val isHeader: Boolean,
    val parent: String = ""
)
