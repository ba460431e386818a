/*
 * Declares the models that RestContext parses server answers into, one subclass per endpoint, all
 * sharing the status fields of Response.
 */
package com.obvomex.ObvoMex.api.model.response

/**
 * Base of every server answer. RestContext sets isSuccess and httpStatusCode from the HTTP status;
 * message carries the server's error text.
 */
open class Response {
    /**
     * Stays false unless RestContext sees a 2xx status; after a failed parse or a network error it
     * stays false and httpStatusCode stays 0.
     */
    var isSuccess = false
    var httpStatusCode = 0
    var message: String? = null
}

class ThreadResponse : Response() {
    var otherThreads = ArrayList<OtherThreads>()
    var pinnedThreads = ArrayList<PinnedThreads>()
    /**
     * Nullable, so an answer without paging info can be told apart from a count of zero.
     */
    var totalPages: Int? = null
    var totalCount: Int? = null
}

class ShareCountResponse : Response() {
    var sharesCount = 0
}

class BookmarkResponse : Response() {
    var bookmarked = false
}

class ThreadDeleteResponse : Response() {
    /**
     * The delete answer's own text, kept separate from message.
     */
    var msg: String? = null
}

class UserListResponse : Response() {
    var users: ArrayList<UserResponse>? = null
}

class ThreadDetailResponse : Response() {
    var thread: OtherThreads? = null
    var comments = ArrayList<ThreadComment>()
}

/** What the launcher needs: the signed-in user, the client settings, the theme and the topics. */
class StartResponse : Response() {
    var user: MainUser? = null
    var client: com.obvomex.ObvoMex.api.model.response.obvomex.ObvoMexClient? = null
    var theme: com.obvomex.ObvoMex.api.model.response.obvomex.FeaturedFeeds? = null
    var topics = ArrayList<ThreadTopic>()
}
