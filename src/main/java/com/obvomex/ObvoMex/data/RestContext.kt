/*
 * Wraps each server endpoint in one function that picks the HTTP method, path, optional JSON body
 * and answer model, then hands them to call. call resolves the base URL on the caller's thread,
 * runs the request on a thread pool, and posts the result through a main-looper Handler, so
 * listeners always run on the main thread. Every outcome, including a thrown exception, reaches
 * the listener as an instance of the requested model, so a listener can cast without a null check.
 */
package com.obvomex.ObvoMex.data

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.obvomex.ObvoMex.AppDelegate
import com.obvomex.ObvoMex.R
import com.obvomex.ObvoMex.api.model.response.BookmarkResponse
import com.obvomex.ObvoMex.api.model.response.Response
import com.obvomex.ObvoMex.api.model.response.ShareCountResponse
import com.obvomex.ObvoMex.api.model.response.StartResponse
import com.obvomex.ObvoMex.api.model.response.ThreadDeleteResponse
import com.obvomex.ObvoMex.api.model.response.ThreadDetailResponse
import com.obvomex.ObvoMex.api.model.response.ThreadResponse
import com.obvomex.ObvoMex.api.model.response.UserListResponse
import com.obvomex.ObvoMex.utils.OnResultListener
import com.obvomex.ObvoMex.utils.SharedPref
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * The server's API. Each call runs over HTTP off the main thread and hands the listener, on the
 * main thread, the answer parsed into its model, or a failed one of that model carrying the HTTP
 * status code and the server's message.
 */
object RestContext {
    /**
     * A cached pool starts a thread for each concurrent call and reuses idle ones, so calls do not
     * queue behind each other.
     */
    private val executor = Executors.newCachedThreadPool()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val gson = Gson()

    /**
     * Answers a StartResponse even on failure, which LauncherActivity relies on when it casts the
     * result.
     */
    fun StartApi(listener: OnResultListener<Response>) =
        call("GET", "session", null, StartResponse::class.java, listener)

    /**
     * A null page or search is left out of the query: page 2 with no search on topic news gives
     * topics/news/threads?page=2.
     */
    fun ThreadListApi(topicSlug: String?, search: String?, page: Int?, listener: OnResultListener<Response>) =
        call("GET", "topics/$topicSlug/threads" + query("page" to page, "search" to search), null, ThreadResponse::class.java, listener)

    fun FilterThreadListApi(
        topicSlug: String?, search: String?, page: Int?, author: String?, period: String, type: String,
        bookmark: String, sortBy: String, order: String, listener: OnResultListener<Response>
    ) = call(
        "GET", "topics/$topicSlug/threads" + query(
            "page" to page, "search" to search, "author" to author, "period" to period, "type" to type,
            "bookmark" to bookmark, "sort_by" to sortBy, "order" to order
        ), null, ThreadResponse::class.java, listener
    )

    /**
     * Only the username is URL-encoded in the path; the other paths insert their slugs as given.
     */
    fun ProfileThreadListApi(username: String, page: Int, listener: OnResultListener<Response>) =
        call("GET", "users/${encode(username)}/threads" + query("page" to page), null, ThreadResponse::class.java, listener)

    fun BookmarkListApi(page: Int, listener: OnResultListener<Response>) =
        call("GET", "bookmarks" + query("page" to page), null, ThreadResponse::class.java, listener)

    fun ThreadDetailApi(threadSlug: String, listener: OnResultListener<Response>) =
        call("GET", "threads/$threadSlug", null, ThreadDetailResponse::class.java, listener)

    /**
     * Sends the fields as one JSON object, with options as a JSON array.
     */
    fun CreateThreadApi(
        topicSlug: String?, title: String, body: String, threadType: String, options: List<String>,
        listener: OnResultListener<Response>
    ) = call(
        "POST", "topics/$topicSlug/threads",
        mapOf("title" to title, "body" to body, "threadType" to threadType, "options" to options),
        Response::class.java, listener
    )

    fun UnlockTopicApi(topicSlug: String?, listener: OnResultListener<Response>) =
        call("POST", "topics/$topicSlug/unlock", null, Response::class.java, listener)

    fun ShareCountApi(threadSlug: String, listener: OnResultListener<Response>) =
        call("POST", "threads/$threadSlug/share", null, ShareCountResponse::class.java, listener)

    fun bookmarkThread(topicSlug: String, threadSlug: String, isBookmark: String, listener: OnResultListener<Response>) =
        call(
            "POST", "topics/$topicSlug/threads/$threadSlug/bookmark", mapOf("bookmark" to isBookmark),
            BookmarkResponse::class.java, listener
        )

    fun deleteThreadApi(topicSlug: String, threadSlug: String, listener: OnResultListener<Response>) =
        call("DELETE", "topics/$topicSlug/threads/$threadSlug", null, ThreadDeleteResponse::class.java, listener)

    fun UsersListApi(search: String, listener: OnResultListener<Response>) =
        call("GET", "users" + query("search" to search), null, UserListResponse::class.java, listener)

    /**
     * Uses form encoding with UTF-8, so a space becomes + and & becomes %26.
     */
    private fun encode(value: Any) = URLEncoder.encode(value.toString(), "UTF-8")

    /**
     * Drops pairs whose value is null and joins the rest as name=value after a ?; for example,
     * page 3 with search "a b" gives ?page=3&search=a+b.
     */
    private fun query(vararg params: Pair<String, Any?>) =
        params.filter { it.second != null }.joinToString("&", "?") { "${it.first}=${encode(it.second!!)}" }

    private fun <T : Response> call(method: String, path: String, body: Any?, type: Class<T>, listener: OnResultListener<T>) {
        val context = AppDelegate.getInstance()
        // Read before the request leaves this thread, so a base URL changed in SharedPref applies
        // from the next call; the string resource is the fallback.
        val baseUrl = SharedPref.getInstance(context).baseUrl ?: context.getString(R.string.base_url)
        executor.execute {
            val result = try {
                val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
                connection.requestMethod = method
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    // The body is written before responseCode is asked for, so it goes out with
                    // the request; Gson turns the map into JSON.
                    connection.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
                }
                val code = connection.responseCode
                // A status of 400 or more carries its body on the error stream; either stream can
                // be missing, which leaves text null.
                val text = (if (code < 400) connection.inputStream else connection.errorStream)
                    ?.bufferedReader()?.use { it.readText() }
                (gson.fromJson(text, type) ?: type.getDeclaredConstructor().newInstance()).apply {
                    // Only 2xx counts as success: a 304 or a 404 is still parsed and keeps its
                    // code but is flagged failed, and the answer's JSON message field fills
                    // message.
                    isSuccess = code in 200..299
                    httpStatusCode = code
                }
            } catch (e: Exception) {
                // A network or parse failure leaves httpStatusCode at 0 and puts the exception
                // text in message; BaseActivity.showResponseError shows a generic text when that
                // is null.
                type.getDeclaredConstructor().newInstance().apply { message = e.message }
            }
            mainHandler.post { listener.onResult(result) }
        }
    }
}
